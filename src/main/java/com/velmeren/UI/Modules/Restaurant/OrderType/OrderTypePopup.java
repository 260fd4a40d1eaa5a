/*
 * Shows a cancelable popup hosting an OrderTypesFragment inside a navigation fragment, with a
 * title and a cancel button that dismisses it. When the inner fragment reports a choice, the popup
 * dismisses itself and forwards that order type to its own listener. setSelectedOrderType passes
 * straight through to the inner fragment. The size comes from the two display percent methods.
 */
package com.velmeren.UI.Modules.Restaurant.OrderType;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class OrderTypePopup extends PopupFragment implements BaseOrderTypesFragment.EventListener {
    /**
     * Created along with the popup, so setSelectedOrderType can be called before the view exists.
     */
    private final OrderTypesFragment mOrderTypesFragment = new OrderTypesFragment();
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    private BaseOrderTypesFragment.EventListener mListener;

    public void setListener(BaseOrderTypesFragment.EventListener listener) {
        mListener = listener;
    }

    public void setSelectedOrderType(DBOrderType orderType) {
        mOrderTypesFragment.setSelectedOrderType(orderType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        setCancelable(true);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mOrderTypesFragment.getNavigationItem().setTitle(R.string.select_order_type);
        mOrderTypesFragment.getNavigationItem().setLeftButton(cancelButton);
        mOrderTypesFragment.setListener(this);

        // The inner fragment is pushed without animation, then the navigation fragment is placed
        // into the container.
        mNavigationFragment.pushFragmentAnimated(mOrderTypesFragment, false);
        getChildFragmentManager().beginTransaction().replace(R.id.container, mNavigationFragment).commit();

        return rootView;
    }

    @Override
    public void onOrderTypeSelected(DBOrderType orderType) {
        // Dismisses first, then forwards the choice. If no listener is set, the choice is dropped.
        dismiss();
        if (mListener != null) {
            mListener.onOrderTypeSelected(orderType);
        }
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.6f;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.45f;
    }
}
