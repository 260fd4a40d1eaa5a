/*
 * Popup that runs SynergyBonusesProcessing on its own to award loyalty points for an order.
 * onCreateView takes the processing's SynergyPaymentFragment, gives it the title, a close button
 * and the popup's key input handler, registers a callback and calls onInit, then shows it in a
 * navigation fragment. On success the callback detaches the key handler, marks the processing
 * finished, saves the order and dismisses; errors only show a toast and keep the popup open.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.Subpages.SynergyPaymentFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.KeyInputReadyPopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class SynergyBonusesPopup extends KeyInputReadyPopupFragment {
    /**
     * Created with the popup, so setOrder can be called before onCreateView; onInit later reads
     * that order.
     */
    private final SynergyBonusesProcessing mSynergyBonusesProcessing = new SynergyBonusesProcessing();
    private final NavigationFragment mNavigationFragment = new NavigationFragment();

    public void setOrder(DBOrder order) {
        mSynergyBonusesProcessing.setOrder(order);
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
                dismiss();
            }
        });

        SynergyPaymentFragment fragment = (SynergyPaymentFragment) mSynergyBonusesProcessing.getFragment();
        if (fragment != null) {
            fragment.getNavigationItem().setTitle(mSynergyBonusesProcessing.getTitle());
            // Replaces the base back button, so closing here dismisses without running onStop.
            fragment.getNavigationItem().setLeftButton(closeButton);

            mSynergyBonusesProcessing.setKeyInputHandler(getKeyInputHandler());
            mSynergyBonusesProcessing.setCallback(new Callback() {
                @Override
                public void onSuccess(Object result) {
                    mSynergyBonusesProcessing.setKeyInputHandler(null);
                    mSynergyBonusesProcessing.setFinished(true);

                    DBOrder order = mSynergyBonusesProcessing.getOrder();

                    if(order != null) {
                        // Saves a copy of the order freshly loaded by its id, without relations.
                        SyncableEntity.load(DBOrder.class, order.getId()).saveWithoutRelations();
                        ICAlertDialog.toastMessage(R.string.loyalty_points_update_success);
                    }

                    dismiss();
                }

                @Override
                public void onError(Exception e) {
                    // Falls back to a fixed text when no exception is given.
                    ICAlertDialog.toastError(e != null ? e.getMessage() : "Unknown error");
                }
            });

            // Runs after setCallback and setOrder so the fragment receives the order and this
            // processing as its listener.
            mSynergyBonusesProcessing.onInit();

            // The fragment waits for user action instead of starting when shown.
            fragment.setShouldBeginProcessingAutomatically(false);
            mNavigationFragment.pushFragmentAnimated(fragment, false);
        }

        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, mNavigationFragment)
                .commit();

        return view;
    }
}
