/*
 * Keeps the customer list as the root of a private navigation stack and places at most one details
 * page above it. Choices arrive as callbacks from the list, the details page and the edit-form
 * helper, and are passed up to this page's own listener. showCustomerDetails is the single way
 * details appear: it first pops back to the list, and if the page has no activity yet it stores
 * the request for onCreateView to replay. Buttons are built in onCreateView and
 * showCustomerDetails because they need the activity as their context.
 */
package com.velmeren.UI.Modules.Register.Subpages.Customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

/**
 * The register's customers page: the customer list in its own navigation stack, with the chosen
 * customer's details pushed over it. Choosing a customer puts it on the order; the details page
 * can take it off again.
 */
public class RegisterCustomersListContainerFragment extends RegisterSubPageFragment implements
        CustomerListFragment.EventListener, CustomerDetailFragment.EventListener,
        CustomerEditFormHelper.EditCustomerDoneListener {

    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onCustomerSelected(DBCustomer customer);
        void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem);
        void onCustomerDeselected();
    }

    private final NavigationFragment mCustomersNavigation = new NavigationFragment();
    private final CustomerListFragment mCustomerListFragment = new CustomerListFragment();
    /**
     * This page is the helper's done listener, so a saved customer comes back through
     * onCustomerEditDone.
     */
    private final CustomerEditFormHelper mEditFormHelper = new CustomerEditFormHelper(mCustomersNavigation, this);
    private boolean mShowCancelButton;
    /**
     * A details request made before the page had an activity, replayed by onCreateView.
     */
    private DBCustomer mPendingCustomer;
    private CustomerDetailFragment.Subpage mPendingTab;

    public RegisterCustomersListContainerFragment() {
        setTitleResId(R.string.ic_people);

        mCustomerListFragment.setListener(this);
        mCustomerListFragment.getNavigationItem().setTitle(R.string.app_name_customers);
        // The list is pushed at construction without animation, so the stack already has its root
        // before the page is shown, and every pop to root returns to it.
        mCustomersNavigation.pushFragmentAnimated(mCustomerListFragment, false);
    }

    @Override
    public EventListener getListener() {
        // The listener set on this page must implement this EventListener, or the cast throws.
        return (EventListener) super.getListener();
    }

    /**
     * Set before the view is created: the list then gets a cancel button that closes this page.
     */
    public void setShowCancelButton(boolean showCancelButton) {
        mShowCancelButton = showCancelButton;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restaurant_customers_list_container, container, false);

        MaterialGlyphButton addButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_addcustomerbutton_style);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the list's getCellPhone value to the edit helper along with the context.
                mEditFormHelper.createNewCustomer(v.getContext(), mCustomerListFragment.getCellPhone());
            }
        });
        mCustomerListFragment.getNavigationItem().setRightButton(addButton);

        // The flag is read only here, so it must be set before onCreateView; later changes wait
        // for the next view.
        if (mShowCancelButton) {
            FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyListenerOnCloseEvent();
                }
            });
            mCustomerListFragment.getNavigationItem().setLeftButton(cancelButton);
        }

        // Attaches the navigation stack, with the list at its root, inside this page's container.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.customers_container, mCustomersNavigation)
                .commit();

        // Replays a details request made before the page was attached.
        if (mPendingCustomer != null) {
            showCustomerDetails(mPendingCustomer, mPendingTab);
        }

        return view;
    }

    /**
     * Shows the customer's details over the list; a null tab keeps the details' own first tab.
     * Before the page is attached the request is kept and carried out when its view is made.
     */
    public void showCustomerDetails(DBCustomer customer, CustomerDetailFragment.Subpage startingTab) {
        // The pending request is cleared first, so the newest request wins; popping to root keeps
        // at most one details page on the stack.
        mPendingCustomer = null;
        mPendingTab = null;
        mCustomersNavigation.popToRootFragmentAnimated(false);
        // A customer failing isValidCustomer leaves just the list showing.
        if (!DBCustomer.isValidCustomer(customer)) {
            return;
        }
        // The buttons below need the activity, so without one the request is stored for
        // onCreateView instead.
        if (getActivity() == null) {
            mPendingCustomer = customer;
            mPendingTab = startingTab;
            return;
        }

        CustomerDetailFragment detailFragment = new CustomerDetailFragment();
        detailFragment.setListener(this);
        detailFragment.setCustomer(customer);
        if (startingTab != null) {
            detailFragment.setSubpageToSelect(startingTab);
        }

        MaterialGlyphButton backButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_backbutton_style);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves the details page and returns to the list.
                mCustomersNavigation.popToRootFragmentAnimated(true);
            }
        });
        detailFragment.getNavigationItem().setLeftButton(backButton);

        FontRobotoMediumGlyphButton removeButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        removeButton.setText(R.string.app_general_remove);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing resets the list selection and the stack before the listener hears the
                // customer was taken off.
                resetToInitialState();
                if (getListener() != null) {
                    getListener().onCustomerDeselected();
                }
            }
        });
        detailFragment.getNavigationItem().setRightButton(removeButton);

        mCustomersNavigation.pushFragmentAnimated(detailFragment, false);
    }

    public void openCustomerPackagesTab(DBCustomer customer) {
        showCustomerDetails(customer, CustomerDetailFragment.Subpage.Packages);
    }

    /**
     * Shows the given customer of the order, or the plain list when there is none.
     */
    public void setCustomer(DBCustomer customer) {
        mCustomerListFragment.selectCustomer(customer);
        showCustomerDetails(customer, null);
    }

    @Override
    public void resetToInitialState() {
        super.resetToInitialState();
        // Clearing the pending customer stops a queued request from being replayed when the view
        // is made.
        mPendingCustomer = null;
        mCustomersNavigation.popToRootFragmentAnimated(false);
        mCustomerListFragment.selectCustomer(null);
    }

    // CustomerListFragment.EventListener

    @Override
    public void onCustomerListCustomerSelected(CustomerListFragment sender, DBCustomer customer) {
        // A null choice is ignored: no listener call and no details.
        if (customer == null) {
            return;
        }

        if (getListener() != null) {
            // The listener is told first, then the details page is shown.
            getListener().onCustomerSelected(customer);
        }
        showCustomerDetails(customer, null);
    }

    // CustomerDetailFragment.EventListener

    @Override
    public void onNavigateToCustomer(DBCustomer customer) {
        mCustomerListFragment.onNavigateToCustomer(customer);
    }

    @Override
    public void onCustomerDeleted() {
        // The reset pops the deleted customer's details, and the reload refreshes the list.
        resetToInitialState();
        mCustomerListFragment.reloadData();
    }

    @Override
    public void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
        if (getListener() != null) {
            getListener().onOrderItemCreated(customer, orderItem);
        }
    }

    // CustomerEditFormHelper.EditCustomerDoneListener

    @Override
    public void onCustomerEditDone(DBCustomer customer) {
        // The search text is cleared, then the saved customer goes through the same path as a
        // customer picked from the list.
        mCustomerListFragment.getSearchTextView().setText(null);
        onCustomerListCustomerSelected(mCustomerListFragment, customer);
    }
}
