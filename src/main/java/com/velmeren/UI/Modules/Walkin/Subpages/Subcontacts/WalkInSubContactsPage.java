/*
 * Walk-in page for choosing which of a main customer's contacts to check in. It hosts
 * SubContactListFragment inside a NavigationFragment and acts as that list's listener. It forwards
 * the list's cancel, add and edit events to its own listener, adding itself or the main customer
 * where needed. The next button passes on the list's selection and refuses an empty one.
 */
package com.velmeren.UI.Modules.Walkin.Subpages.Subcontacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Walkin.WalkInBasePageFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

public class WalkInSubContactsPage extends WalkInBasePageFragment implements SubContactListFragment.EventListener {
    public final static String TAG = WalkInSubContactsPage.class.getSimpleName();

    private DBCustomer mMainCustomer;
    private Button mNextButton;
    private NavigationFragment mNavigationFragment;
    private SubContactListFragment mSubContactListFragment;

    public DBCustomer getMainCustomer() {
        return mMainCustomer;
    }

    public void setMainCustomer(DBCustomer mainCustomer) {
        mMainCustomer = mainCustomer;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_walk_in_sub_contact, container, false);

        initializeUI(rootView);

        // The list and navigation fragments are created once and reused when the view is created
        // again, so the selection survives. The main customer is only handed over here, so
        // setMainCustomer must come before the first createView.
        if (mSubContactListFragment == null) {
            mSubContactListFragment = new SubContactListFragment();
            mNavigationFragment = new NavigationFragment();
            mNavigationFragment.pushFragmentAnimated(mSubContactListFragment, false);

            mSubContactListFragment.setMainCustomer(mMainCustomer);
            mSubContactListFragment.setListener(this);
        }

        // The navigation fragment is attached again on every view creation, because the container
        // is new each time.
        getChildFragmentManager().beginTransaction().replace(R.id.subCustomerListContainer, mNavigationFragment).commit();

        return rootView;
    }

    private void initializeUI(View view) {
        mNextButton = view.findViewById(R.id.next_button);

        mNextButton.setOnClickListener(mNextButtonClickListener);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /*Event listeners*/

    public interface EventListener extends WalkInBasePageFragment.EventListener {
        void onCustomersSelected(List<DBCustomer> customers);

        void onEditContact(DBCustomer customer);

        void onAddSubContact(DBCustomer mainCustomer);
    }

    @Override
    public void onEditSubContact(DBCustomer customer) {
        if (getListener() != null) {
            getListener().onEditContact(customer);
        }
    }

    @Override
    public void onCancelButtonPressed() {
        if (getListener() != null) {
            getListener().onCancelButtonPressed(this);
        }
    }

    @Override
    public void onAddSubContact() {
        if (getListener() != null) {
            // The main customer is added so the receiver knows whose sub-contact to create.
            getListener().onAddSubContact(getMainCustomer());
        }
        hideKeyboard();
    }

    private View.OnClickListener mNextButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This is the list fragment's own selection list, not a copy.
            List<DBCustomer> customers = mSubContactListFragment.getSelectedCustomers();

            // An empty selection shows an error toast and stops here.
            if (customers.isEmpty()) {
                ICAlertDialog.toastError(LocalizationManager.getString(R.string.please_check_customers));
                return;
            }

            if (getListener() != null) {
                getListener().onCustomersSelected(customers);
            }
            // The keyboard is hidden whether or not a listener received the selection.
            hideKeyboard();
        }
    };
}
