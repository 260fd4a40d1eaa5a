/*
 * Hosts WalkInCustomersListFragment inside a NavigationFragment and turns its events into
 * page-level events. Picking a row reports that customer, or its parent when the walk-in enables
 * sub-contacts. Cancel is passed on together with this page. A search string set on the page is
 * forwarded to the list. When the web search ends without an exception, the page runs the local
 * query for that string: no rows asks for a new customer, exactly one row is selected directly,
 * and more rows are left for the user to pick from.
 */
package com.velmeren.UI.Modules.Walkin.Subpages.CustomersList;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Modules.Walkin.WalkInBasePageFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class WalkInCustomersListPage extends WalkInBasePageFragment implements CustomerListFragment.CustomersWebSearchListener {
    public interface EventListener extends WalkInBasePageFragment.EventListener {
        void onNewCustomerWithSearchingPhone(String stringToSearch);
        void onCustomerSelected(DBCustomer customer);
    }

    private WalkInCustomersListFragment mCustomerListFragment;
    private String mStringToSearch;
    /**
     * Set by setStringToSearch and cleared by the first web search result that follows; any other
     * result is ignored.
     */
    private boolean isSearching;

    public String getStringToSearch() {
        return mStringToSearch;
    }

    public void setStringToSearch(String stringToSearch){
        mStringToSearch = stringToSearch;
        isSearching = true;

        // Before onCreate the list does not exist yet, so onCreate passes the stored string on
        // instead.
        if(mCustomerListFragment != null){
            mCustomerListFragment.setStringToSearch(getStringToSearch());
        }
    }

    private CustomerListFragment.EventListener mCustomerListEventListener = new WalkInCustomersListFragment.EventListener() {
        @Override
        public void onCustomerListCustomerSelected(CustomerListFragment fragment, DBCustomer dbCustomer) {
            DBWalkIn walkIn = getWalkIn();
            // A missing walk-in counts as sub-contacts disabled.
            boolean enableSubContact = walkIn != null && walkIn.enableSubContact;
            DBCustomer parentCustomer = dbCustomer.getParentCustomer();
            if(enableSubContact && parentCustomer != null){
                dbCustomer = parentCustomer;
            }

            if (getListener() != null) {
                getListener().onCustomerSelected(dbCustomer);
            }

            // The list selection is cleared after reporting, even when no listener is set.
            mCustomerListFragment.selectCustomer(null);
         }

        @Override
        public void onCancelButtonPressed() {
            if (getListener() != null) {
                getListener().onCancelButtonPressed(WalkInCustomersListPage.this);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list and its container transaction are built only once per page instance.
        if (mCustomerListFragment == null) {
            mCustomerListFragment = new WalkInCustomersListFragment();
            mCustomerListFragment.setListener(mCustomerListEventListener);
            mCustomerListFragment.setWebSearchListener(this);
            // The string may still be null here. The list then still flags a search, but
            // performSearch returns at once on empty text.
            mCustomerListFragment.setStringToSearch(getStringToSearch());

            NavigationFragment fragment = new NavigationFragment();
            fragment.pushFragmentAnimated(mCustomerListFragment, false);

            getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.customerListContainer, fragment)
                .commit();
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_walk_in_customer_list, container, false);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public void onWebSearchFinished(Object result) {
        if(!isSearching)
            return;

        // Cleared before the checks, so an error or an empty string still ends this search.
        isSearching = false;

        String stringToSearch = getStringToSearch();
        if(   !(result instanceof Exception)
           && getListener() != null
           && !TextUtils.isEmpty(stringToSearch)){

            Cursor cursor = mCustomerListFragment.getSearchCursor(stringToSearch);
            if(cursor == null || cursor.isClosed())
                return;

            int cursorCount = cursor.getCount();

            // The count includes rows kept only because their parent matched. For example, a
            // matching parent with one sub-contact gives 2 rows, so nothing is chosen
            // automatically.
            switch (cursorCount) {
                case 0:
                    cursor.close();
                    getListener().onNewCustomerWithSearchingPhone(stringToSearch);
                    return;
                case 1:
                    if(!cursor.moveToFirst()){
                        cursor.close();
                        return;
                    }

                    int customerId = cursor.getInt(cursor.getColumnIndex("id"));
                    long customerMobileId = cursor.getLong(cursor.getColumnIndex("mobileId"));
                    cursor.close();

                    // The row's id and mobileId are read before the cursor is closed. If no model
                    // is found, nothing is reported.
                    DBCustomer customer = DBCustomer.findByIdOrMobileId(DBCustomer.class, customerId, customerMobileId);
                    if (customer == null) {
                        return;
                    }

                    getListener().onCustomerSelected(customer);
                    return;
                default:
                    cursor.close();
            }
        }
    }
}
