/*
 * Popup sized to 40% of the display's width and 90% of its height that hosts a
 * SynergyBalanceCheckFragment in its own navigation stack. setOrder forwards straight to the
 * fragment; onCreateView gives the fragment the popup's key input handler, a close button as its
 * left button and a title, then pushes it and places the navigation fragment into R.id.container.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.KeyInputReadyPopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class SynergyBalanceCheckPopup extends KeyInputReadyPopupFragment {

    /**
     * Created with the popup, so setOrder can reach it before onCreateView.
     */
    SynergyBalanceCheckFragment synergyBalanceCheckFragment = new SynergyBalanceCheckFragment();
    private final NavigationFragment navigationFragment = new NavigationFragment();

    public void setOrder(DBOrder order) {
        synergyBalanceCheckFragment.setOrder(order);
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.4f;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.9f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        MaterialGlyphButton closeButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_closebutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // A view holds a single click listener, so this one is in effect and the close button
        // calls dismiss.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        synergyBalanceCheckFragment.setKeyInputHandler(getKeyInputHandler());

        // The balance fragment's processBonuses clicks this left button, so attaching the result
        // also closes the popup.
        synergyBalanceCheckFragment.getNavigationItem().setLeftButton(closeButton);
        synergyBalanceCheckFragment.getNavigationItem().setTitle(R.string.check_rewards);
        synergyBalanceCheckFragment.setNavigationBarVisible(true);

        navigationFragment.pushFragmentAnimated(synergyBalanceCheckFragment, false);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, navigationFragment)
                .commit();

        return view;
    }
}
