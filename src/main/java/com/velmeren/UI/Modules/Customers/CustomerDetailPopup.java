/*
 * Shows one customer's details in a popup, with a close button, inside its own navigation stack.
 * The static show methods build the popup and give the customer and the first subpage to the
 * detail fragment before the popup is shown. onCreateView then wires this popup as the fragment's
 * listener, pushes the fragment as the root of the navigation stack and embeds that stack in the
 * popup's container. When the detail fragment reports a new order item, the popup closes and
 * broadcasts a request to open the register module with the order item and the customer.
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
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class CustomerDetailPopup extends PopupFragment implements CustomerDetailFragment.EventListener {
    /**
     * Both fragments are created in the constructor, so setCustomer and setTabToSelectId can
     * configure the detail fragment before any view exists.
     */
    private CustomerDetailFragment mCustomerDetailFragment;
    private NavigationFragment mNavigationFragment;

    public CustomerDetailPopup() {
        super();
        mCustomerDetailFragment = new CustomerDetailFragment();
        mNavigationFragment = new NavigationFragment();
    }

    public static void show(FragmentManager fragmentManager, DBCustomer customer) {
        // Opens on the Info subpage when the caller names none.
        show(fragmentManager, customer, CustomerDetailFragment.Subpage.Info);
    }

    public static void show(FragmentManager fragmentManager, DBCustomer customer, CustomerDetailFragment.Subpage tabToSelectId) {
        CustomerDetailPopup popup = new CustomerDetailPopup();
        popup.setCustomer(customer);
        popup.setTabToSelectId(tabToSelectId);
        // The customer and subpage are set before show, because onCreateView pushes the detail
        // fragment as it is already configured.
        popup.show(fragmentManager, CustomerDetailPopup.class.getName());
    }

    public void setCustomer(DBCustomer customer) {
        // Also used by onNavigateToCustomer to change the customer in the same fragment instead of
        // opening a second popup.
        mCustomerDetailFragment.setCustomer(customer);
    }

    private void setTabToSelectId(CustomerDetailFragment.Subpage subpage) {
        mCustomerDetailFragment.setSubpageToSelect(subpage);
    }

    // CustomerDetailFragment.EventListener implementation
    @Override
    public void onCustomerDeleted() {

    }

    @Override
    public void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
        // The popup closes first, then the broadcast asks the register module to take over,
        // passing the order item and the customer under the two keys shown.
        dismiss();
        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                .putUserInfo("houseAccountOrderItem", orderItem)
                .putUserInfo("houseAccountCustomer", customer)
                .broadcast();
    }

    @Override
    public void onNavigateToCustomer(DBCustomer customer) {
        // Reuses the open popup: only the customer shown by the existing detail fragment changes.
        setCustomer(customer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_container, container, false);
        // The listener is set here rather than in the constructor, so callbacks are wired only
        // once the popup builds its view.
        mCustomerDetailFragment.setListener(this);
        MaterialGlyphButton closeButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_closebutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mCustomerDetailFragment.getNavigationItem().setLeftButton(closeButton);
        // Pushed without animation as the root of the stack, then the whole navigation fragment
        // replaces the contents of R.id.container through the child fragment manager.
        mNavigationFragment.pushFragmentAnimated(mCustomerDetailFragment, false);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mNavigationFragment).commit();
        return view;
    }
}
