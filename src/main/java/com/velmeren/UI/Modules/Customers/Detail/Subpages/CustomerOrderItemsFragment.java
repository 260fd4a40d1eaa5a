/*
 * Embeds an OrderItemListFragment as a child in the sub-page container and overlays a notice when
 * the user lacks the ACCESS_TICKETS_PAGE permission. The customer and reload requests go to the
 * child, while invalidateView only toggles the notice text. The child is attached whether or not
 * the permission is held.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Orders.OrderItemListFragment;

public class CustomerOrderItemsFragment extends CustomerSubPageFragment {
    /**
     * Found in onCreateView, so it is null until a view exists.
     */
    private TextView mPageTextView;

    private final OrderItemListFragment mOrderItemListFragment = new OrderItemListFragment();

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);
        mOrderItemListFragment.setCustomer(customer);
        invalidateView();
    }

    @Override
    protected void requestRemoteDataIfNeeded() {
        // Any earlier error message is cleared before the list reloads.
        mOrderItemListFragment.setErrorMessage(null);
        mOrderItemListFragment.reloadData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // replace keeps a single copy of the list in the container when the view is recreated.
        getChildFragmentManager().beginTransaction().replace(R.id.container, mOrderItemListFragment).commit();
        invalidateView();
    }

    /**
     * Returns early without a view, because mPageTextView is only assigned in onCreateView.
     */
    private void invalidateView() {
        if (getView() == null) return;
        
        boolean hasPermission = DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ACCESS_TICKETS_PAGE);
        // With the permission, the notice is hidden and its text emptied; without it, the notice
        // is shown with text asking for access to the tickets page.
        mPageTextView.setVisibility(hasPermission ? View.GONE: View.VISIBLE);
        mPageTextView.setText(hasPermission ? R.string.empty : R.string.check_access_tickets_page);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_sub_page, container, false);
        mPageTextView = view.findViewById(R.id.customer_subpage_text_view);
        
        return view;
    }
}
