/*
 * Shows a customer list inside a navigation container and reports selection or closing to an
 * EventListener. onCreateView configures the list's close button and listener, pushes the list
 * onto the navigation fragment, and places that container in the layout. Both child fragments are
 * created once per instance and reconfigured on each view creation.
 */
package com.velmeren.UI.Modules.HostView.CustomerSearch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class CustomerSearchFragment extends ICFragment {
    public interface EventListener extends ICFragment.EventListener {
        void onCustomerSelected(DBCustomer customer, CustomerListFragment customerListFragment);
        void onClose();
    }

    /**
     * Both fragments live as long as this instance, so recreating the view reuses the same
     * children.
     */
    private final NavigationFragment mCustomersNavigation = new NavigationFragment();
    private final CustomerListFragment mCustomersListFragment = new CustomerListFragment();

    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restaurant_customers_list_container, container, false);

        // The close button is built in code with the theme's cancel style and set as the list's
        // left navigation button.
        FontRobotoMediumGlyphButton closeButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onClose();
                }
            }
        });
        mCustomersListFragment.getNavigationItem().setLeftButton(closeButton);
        // Selection goes through notifyCustomerSelected, which also passes the list fragment to
        // the receiver.
        mCustomersListFragment.setListener(new CustomerListFragment.EventListener() {
            @Override
            public void onCustomerListCustomerSelected(CustomerListFragment fragment, DBCustomer customer) {
                notifyCustomerSelected(customer);
            }
        });
        // Pushed without animation so the list appears as soon as the container is shown.
        mCustomersNavigation.pushFragmentAnimated(mCustomersListFragment, false);

        // Using the child fragment manager places the navigation container inside this fragment's
        // own layout.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.customers_container, mCustomersNavigation)
                .commit();

        return view;
    }

    private void notifyCustomerSelected(DBCustomer customer) {
        if (getListener() != null) {
            getListener().onCustomerSelected(customer, mCustomersListFragment);
        }
    }
}
