/*
 * Embeds a discounts progress fragment in a customer sub page, passing it each customer set on the
 * page and hiding its navigation item before placing it in the page's container.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.DiscountsProgress.DiscountsProgressFragment;

public class CustomerDiscountsProgressFragment extends CustomerSubPageFragment {
    /**
     * Created with the page, so the customer reaches it even before this page has a view.
     */
    final DiscountsProgressFragment mDiscountsProgressFragment = new DiscountsProgressFragment();

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);

        mDiscountsProgressFragment.setCustomer(customer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customer_sub_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDiscountsProgressFragment.getNavigationItem().setVisible(false);

        // Using replace means that when the view is recreated, the same instance goes back into
        // R.id.container.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mDiscountsProgressFragment)
                .commit();
    }
}
