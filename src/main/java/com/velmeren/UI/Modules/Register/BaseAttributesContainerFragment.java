/*
 * Wraps an attributes fragment supplied by a subclass, forwarding order-item access and resets to
 * it. onCreateView builds Cancel and Save buttons wired to subclass listeners, and onViewCreated
 * then places them, with the product-details title, in that fragment's navigation item, so the
 * buttons exist before setupNavigationItems runs. Closing resets state, notifies the inherited
 * listener, then broadcasts a close intent.
 */
package com.velmeren.UI.Modules.Register;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public abstract class BaseAttributesContainerFragment extends RegisterSubPageFragment {

    public static final String PRODUCT_ATTRIBUTES_WAIVER_DID_CHANGE = "PRODUCT_ATTRIBUTES_WAIVER_DID_CHANGE";
    /**
     * Intent action broadcast on every close, after the inherited listener has been notified.
     */
    public static final String PRODUCT_ATTRIBUTES_CLOSE = "PRODUCT_ATTRIBUTES_CLOSE";

    protected final NavigationFragment mAttributesNavigation = new NavigationFragment();

    protected FontRobotoMediumGlyphButton mCancelButton;

    protected FontRobotoMediumGlyphButton mDoneButton;

    public DBOrderItem getOrderItem() {
        return getAttributesFragment().getOrderItem();
    }

    public void setOrderItem(DBOrderItem orderItem) {
        getAttributesFragment().setOrderItem(orderItem);
    }

    @Override
    public void resetToInitialState() {
        super.resetToInitialState();
        getAttributesFragment().resetToInitialState();
    }

    @Override
    protected void notifyListenerOnCloseEvent() {
        // Resetting first means the attributes fragment is back in its initial state before the
        // listener or any receiver of the close broadcast runs.
        resetToInitialState();
        super.notifyListenerOnCloseEvent();
        BroadcastManager.sendBroadcast(new Intent(PRODUCT_ATTRIBUTES_CLOSE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResourceId(), container, false);

        // Buttons are built in code, styled through theme attributes rather than taken from the
        // inflated layout.
        mCancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        mDoneButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        mDoneButton.setText(R.string.save);

        mCancelButton.setOnClickListener(getOnCancelListener());
        mDoneButton.setOnClickListener(getOnDoneListener());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupNavigationItems();
    }

    public void setupNavigationItems() {
        // Zero right padding lets the Save button sit flush against the navigation bar's edge.
        getAttributesFragment().getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        getAttributesFragment().getNavigationItem().setTitle(R.string.product_details);
        getAttributesFragment().getNavigationItem().setLeftButton(mCancelButton);
        getAttributesFragment().getNavigationItem().setRightButton(mDoneButton);
    }

    /**
     * Order-item access, resets and navigation setup all go through this, so it must return a
     * usable fragment by the time any of them runs.
     */
    protected abstract BaseAttributesFragment getAttributesFragment();

    protected abstract int getLayoutResourceId();

    protected abstract View.OnClickListener getOnCancelListener();

    protected abstract View.OnClickListener getOnDoneListener();
}
