/*
 * Shows a customer's orders in an embedded orders list, with a message in place of it when the
 * current user lacks the tickets-page permission. The list is created on the first view creation,
 * or reused when the child fragment manager already holds one in the container, as after
 * recreation. Customer changes reach both the list and the permission message. Refresh requests
 * reach the list only once it exists.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Orders.OrdersListFragment;

public class CustomerReceiptsFragment extends CustomerSubPageFragment {
    /**
     * Null until onViewCreated runs. Before then, setCustomer only stores the customer and
     * requestRemoteDataIfNeeded does nothing.
     */
    private OrdersListFragment mOrdersFragment;
    private TextView mPageTextView;

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);

        if (mOrdersFragment != null) {
            mOrdersFragment.setCustomer(getCustomer());
        }

        invalidateView();
    }

    @Override
    protected void requestRemoteDataIfNeeded() {
        if (mOrdersFragment != null) {
            mOrdersFragment.requestRemoteDataIfNeeded();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation the child fragment manager restores the previous child. Looking it up
        // first avoids stacking a second list and keeps mOrdersFragment pointing at the restored
        // one.
        Fragment childFragment = getChildFragmentManager().findFragmentById(R.id.container);
        if (childFragment == null) {
            mOrdersFragment = new OrdersListFragment();
            mOrdersFragment.setCustomer(getCustomer());
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.container, mOrdersFragment)
                    .commit();
        } else {
            mOrdersFragment = (OrdersListFragment) childFragment;
        }

        invalidateView();
    }

    private void invalidateView() {
        // setCustomer can run before onCreateView has assigned mPageTextView, so the method
        // returns early while there is no view.
        if (getView() == null) {
            return;
        }

        boolean hasPermission = DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ACCESS_TICKETS_PAGE);
        // With the permission, the text view is hidden and cleared. Without it, the view shows the
        // check_access_tickets_page string.
        mPageTextView.setVisibility(hasPermission ? View.GONE : View.VISIBLE);
        mPageTextView.setText(hasPermission ? R.string.empty : R.string.check_access_tickets_page);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_sub_page, container, false);

        mPageTextView = (TextView) view.findViewById(R.id.customer_subpage_text_view);

        return view;
    }
}
