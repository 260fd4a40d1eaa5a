/*
 * Shows a customer's prepaid packages in a popup sized to 60% of the display width and 80% of its
 * height, hosting CustomerPrepaidPackagesFragment inside its own NavigationFragment. setCustomer
 * must be called before the view is created, since onCreateView reads the customer for the title.
 * Picking a package forwards it to the listener and closes the popup; cancel just closes it.
 */
package com.velmeren.UI.Modules.Register.Subpages.Customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.PrepaidPackages.CustomerPrepaidPackagesFragment;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class CustomerPrepaidPackagesPopupFragment extends PopupFragment implements
        CustomerPrepaidPackagesFragment.EventListener {

    /**
     * Created with the popup so setCustomer can configure it and request data before any view
     * exists.
     */
    private CustomerPrepaidPackagesFragment mCustomerPrepaidPackagesFragment = new CustomerPrepaidPackagesFragment();
    private DBCustomer mCustomer;

    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
        mCustomerPrepaidPackagesFragment.setCustomer(customer);
        // Starts loading remote data as soon as the customer is known, ahead of the view being
        // shown.
        mCustomerPrepaidPackagesFragment.requestRemoteDataIfNeeded();
    }

    /**
     * Keeps the popup in full-screen UI mode while it is active.
     */
    @Override
    protected int getActiveFragmentUiVisibility() {
        return ICDevice.fullScreenUiFlags();
    }

    @Override
    protected int getCheckUiVisibilityFlag() {
        return ICDevice.fullScreenUiCheckFlags();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_customer_prepaid_packages_popup, container, false);

        NavigationFragment navigationFragment = new NavigationFragment();

        final FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // mCustomer must be set by now; a null customer fails here when the title is built.
        mCustomerPrepaidPackagesFragment.getNavigationItem().setTitle("Prepaid orders for " + mCustomer.getFullName());
        mCustomerPrepaidPackagesFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mCustomerPrepaidPackagesFragment.getNavigationItem().setLeftButton(cancelButton);
        mCustomerPrepaidPackagesFragment.setListener(this);

        // Each view creation pushes the same inner fragment into a fresh NavigationFragment, which
        // is then attached by replacing navigation_container.
        navigationFragment.pushFragmentAnimated(mCustomerPrepaidPackagesFragment, false);
        mCustomerPrepaidPackagesFragment.setCustomer(mCustomer);

        getChildFragmentManager().beginTransaction().replace(R.id.navigation_container, navigationFragment).commit();

        return v;
    }

    /**
     * Optional; when null, selecting a package only closes the popup.
     */
    private EventListener mListener;

    public void setListener(EventListener listener) {
        try {
            this.mListener = listener;
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString() + " must implement EventListener");
        }
    }

    @Override
    public void onPrepaidPackageItemSelected(DBOrderPackageItem orderPackageItem) {
        if (mListener != null) {
            mListener.onPrepaidPackageItemSelected(orderPackageItem);
        }
        dismiss();
    }

    @Override
    protected float getDisplayHeightPercent() {
        // Fraction of the display height the popup takes.
        return 0.8f;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.6f;
    }

    public interface EventListener {
        void onPrepaidPackageItemSelected(DBOrderPackageItem orderPackageItem);
    }
}
