/*
 * Embeds a CustomerMembershipsFragment as a child in the sub-page container and forwards the
 * customer and remote-data requests to it. The child is created together with this page, so a
 * customer set before the view exists is held by the child until it is attached.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Memberships.CustomerMembershipsFragment;

public class CustomerMembershipsSubFragment extends CustomerSubPageFragment {

    final CustomerMembershipsFragment mCustomerMembershipsFragment = new CustomerMembershipsFragment();

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);

        mCustomerMembershipsFragment.setCustomer(customer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customer_sub_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The child's own navigation item is hidden because it appears inside this page rather
        // than as a page of its own.
        mCustomerMembershipsFragment.getNavigationItem().setVisible(false);
        // replace is used so that recreating the view does not stack a second copy in the
        // container.
        getChildFragmentManager().beginTransaction().replace(R.id.container, mCustomerMembershipsFragment).commit();
    }

    @Override
    protected void requestRemoteDataIfNeeded() {
        mCustomerMembershipsFragment.requestRemoteDataIfNeeded();
    }
}
