/*
 * Builds the customers module screen with a list pane and a detail pane, each hosted in its own
 * NavigationFragment. The view hierarchy and fragments are built once, on the first onCreateView;
 * later calls return the cached view. On tablets both panes stay visible and a first customer is
 * selected at once. On phones the detail container appears only when a customer is picked, and the
 * root back button hides it again. Editing through the form helper ends in onCustomerEditDone,
 * which selects the saved customer. Deleting a customer reloads the list, and a new order item is
 * broadcast to the register module.
 */
package com.velmeren.UI.Modules.Customers;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerInfoFragment;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Register.Subpages.Customer.CustomerEditFormHelper;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class CustomersFragment extends ModuleDetailFragment implements
        CustomerListFragment.EventListener, CustomerDetailFragment.EventListener,
        CustomerEditFormHelper.EditCustomerDoneListener, CustomerInfoFragment.EventListener {
    private View mCustomerDetailsContainer;
    private CustomerListFragment mCustomerListFragment;
    private CustomerEditFormHelper mEditFormHelper;

    private final NavigationFragment mCustomerListNavigation = new NavigationFragment();
    private final NavigationFragment mCustomerDetailNavigation = new NavigationFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view stops the fragments and the fragment transaction from being
        // created a second time.
        if (view != null) {
            return view;
        }
        View detailView = inflater.inflate(R.layout.fragment_customers, container, false);

        view = detailView;
        // The edit form is pushed onto the detail stack on tablets, where that pane is always
        // visible, and onto the list stack on phones.
        mEditFormHelper = new CustomerEditFormHelper(
                ICDevice.isTablet() ? mCustomerDetailNavigation : mCustomerListNavigation, this);

        mCustomerDetailsContainer = view.findViewById(R.id.customers_detail_container);

        mCustomerListFragment = new CustomerListFragment();
        mCustomerListFragment.setListener(this);
        mCustomerListFragment.setShowCustomersPhone(false);

        MaterialGlyphButton addButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_addcustomerbutton_style);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new-customer form is started with the list's current cell phone value.
                mEditFormHelper.createNewCustomer(v.getContext(), mCustomerListFragment.getCellPhone());
            }
        });
        mCustomerListFragment.getNavigationItem().setRightButton(addButton);
        mCustomerListFragment.getNavigationItem().setTitle(R.string.app_name_customers);

        CustomerDetailFragment customerDetailFragment = new CustomerDetailFragment();
        // The detail fragment's navigation bar is hidden in this split layout, so it shows no
        // title or buttons of its own.
        customerDetailFragment.getNavigationItem().setVisible(false);
        customerDetailFragment.setListener(this);

        mCustomerListNavigation.pushFragmentAnimated(mCustomerListFragment, false);
        // Each fragment is the root of its stack. onCustomerListCustomerSelected relies on the
        // detail fragment staying first in mCustomerDetailNavigation.
        mCustomerDetailNavigation.pushFragmentAnimated(customerDetailFragment, false);

        FragmentManager fragmentManager = getFragmentManager();

        // Both navigation stacks are placed in a single transaction, so both panes are filled
        // together.
        fragmentManager
                .beginTransaction()
                .replace(R.id.customers_list_container, mCustomerListNavigation)
                .replace(R.id.customers_detail_container, mCustomerDetailNavigation)
                .commit();

        // Only tablets pick a customer at once; on phones the detail pane stays hidden until the
        // user taps a row.
        if (ICDevice.isTablet())
            mCustomerListFragment.selectInitialCustomer();

        return detailView;
    }

    /**
     * Used only on phones. It makes the detail pane visible and installs a root back-button
     * handler. When pressed, that handler removes itself by passing null and hides the pane again.
     */
    private void showDetailFragment() {
        mCustomerDetailsContainer.setVisibility(View.VISIBLE);

        final RootActivity rootActivity = (RootActivity)getActivity();
        final Module.Type customersModuleType = Module.getTypeForCompany(Module.Type.CUSTOMERS);
        rootActivity.setUpBackButton(customersModuleType, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootActivity.setUpBackButton(customersModuleType, null);
                mCustomerDetailsContainer.setVisibility(View.GONE);
            }
        });
    }

    // CustomerListFragment.EventListener methods
    @Override
    public void onCustomerListCustomerSelected(CustomerListFragment customerListFragment, DBCustomer customer) {
        // On phones a null customer is ignored, and the list selection is cleared before the
        // detail pane opens. On tablets the customer, even null, goes straight to the detail
        // fragment.
        if (!ICDevice.isTablet()) {
            if (customer == null) {
                return;
            }
            if (customerListFragment != null) {
                customerListFragment.selectCustomer(null);
            }
            showDetailFragment();
        }
        // Popping to the root drops any subpage pushed for the previous customer. The cast is
        // valid only because the root is the CustomerDetailFragment pushed in onCreateView.
        mCustomerDetailNavigation.popToRootFragmentAnimated(false);
        CustomerDetailFragment customerDetailFragment = (CustomerDetailFragment)mCustomerDetailNavigation.getFragments().firstElement();
        customerDetailFragment.setCustomer(customer);
    }

    @Override
    public void onNavigateToCustomer(DBCustomer customer) {
        // The list exists only after onCreateView has run, so calls made earlier are ignored.
        if (mCustomerListFragment != null) {
            mCustomerListFragment.onNavigateToCustomer(customer);
        }
    }

    // CustomerDetailFragment.EventListener methods
    @Override
    public void onCustomerDeleted() {
        if (mCustomerListFragment != null) {
            // The list is reloaded before selectInitialCustomer, so the deleted customer can no
            // longer be chosen.
            mCustomerListFragment.reloadData();
            mCustomerListFragment.selectInitialCustomer();
        }
    }

    @Override
    public void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
        // Unlike the popup version, nothing is dismissed; the screen stays in place while the
        // register module is asked to take over.
        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                .putUserInfo("houseAccountOrderItem", orderItem)
                .putUserInfo("houseAccountCustomer", customer)
                .broadcast();
    }

    // CustomerEditFormHelper.EditCustomerDoneListener implementation
    @Override
    public void onCustomerEditDone(DBCustomer customer) {
        // On a phone this first clears the list selection and opens the detail pane. The search
        // text is then cleared, and the last line selects the saved customer again in the list.
        onCustomerListCustomerSelected(mCustomerListFragment, customer);
        mCustomerListFragment.getSearchTextView().setText(null);
        mCustomerListFragment.selectCustomer(customer);
    }
}
