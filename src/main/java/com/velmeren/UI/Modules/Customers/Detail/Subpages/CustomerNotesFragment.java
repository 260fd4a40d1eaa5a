/*
 * Embeds a CustomerNotesListFragment as a child in the sub-page container, forwarding the
 * customer, the notes listener and remote-data requests to it. The child is created once with this
 * page, and the listener is handed to it only when the view is created.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Notes.CustomerNotesListFragment;

public class CustomerNotesFragment extends CustomerSubPageFragment {

    private final CustomerNotesListFragment mNotesListFragment = new CustomerNotesListFragment();

    /**
     * Stored here until onViewCreated passes it to the child; setting it after that point does not
     * reach the child.
     */
    private CustomerNotesListFragment.EventListener notesListener;

    public CustomerNotesListFragment.EventListener getNotesListener() {
        return notesListener;
    }

    public void setNotesListener(CustomerNotesListFragment.EventListener notesListener) {
        this.notesListener = notesListener;
    }

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);
        mNotesListFragment.setCustomer(customer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customer_sub_page, container, false);
    }

    @Override
    protected void requestRemoteDataIfNeeded() {
        mNotesListFragment.requestRemoteDataIfNeeded();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The current customer and listener are applied again just before the child is attached,
        // so it starts from this page's latest state.
        mNotesListFragment.setCustomer(getCustomer());
        mNotesListFragment.setListener(getNotesListener());

        // The child's navigation item is hidden because the list appears inside this page.
        mNotesListFragment.getNavigationItem().setVisible(false);
        getChildFragmentManager().beginTransaction().replace(R.id.container, mNotesListFragment).commit();
    }
}
