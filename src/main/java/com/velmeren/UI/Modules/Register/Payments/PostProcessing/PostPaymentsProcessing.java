/*
 * Base for steps that run after an order's payments, each shown as a fragment with a title, a back
 * button and an optional right button. A host sets the order, fragment and callback, then calls
 * onInit to wire the fragment and execute to start; subclasses call onSuccess when done. Leaving
 * goes through the back button, which runs onStop and pops the screen only if onStop throws
 * nothing, so subclasses refuse leaving by throwing.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public abstract class PostPaymentsProcessing {
    private DBOrder mOrder;
    private ICFragment mFragment;
    private Callback mCallback;
    private Button mBackButton;
    private String mTitle;
    private boolean mFinished;

    public boolean isFinished() {
        return mFinished;
    }

    public void setFinished(boolean mFinished) {
        this.mFinished = mFinished;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    /**
     * Only a PaymentMethodPageFragment takes the handler; null detaches it, as onStop does.
     */
    public void setKeyInputHandler(KeyInputReadyFrameLayout keyInputHandler) {
        if (mFragment instanceof PaymentMethodPageFragment) {
            ((PaymentMethodPageFragment) mFragment).setKeyInputHandler(keyInputHandler);
        }
    }

    public void onInit() {}

    public void execute() {}

    public Button getLeftButton(Context context) {
        // Stored so goBack can click it; each call builds a new button and replaces the stored
        // one.
        mBackButton = new MaterialGlyphButton(context, null, R.attr.ic_theme_backbutton_style);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isError = true;

                try {
                    onStop();
                    isError = false;
                } catch (Exception|Error e) {
                    // An Exception or an Error blocks navigating back
                    isError = true;
                    ICAlertDialog.toastError(e.getMessage());
                }

                ICFragment fragment = getFragment();
                // Pops without animation only after onStop succeeded and when the fragment sits in
                // a navigation fragment; otherwise the screen stays.
                if (!isError && fragment != null && fragment.getNavigationFragment() != null) {
                    fragment.getNavigationFragment().popFragmentAnimated(false);
                }
            }
        });

        return mBackButton;
    }

    public Button getRightButton(Context context) {
        return null;
    }

    public ICFragment getFragment() {
        return mFragment;
    }

    public void setFragment(ICFragment fragment) {
        mFragment = fragment;
        if (mFragment != null) {
            mFragment.setNavigationBarVisible(true);
        }
    }

    public Callback getCallback() {
        return mCallback;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;

        LogManager.log("Post-payment processing will be applied: %s for order: %s", this, order);
    }

    /**
     * Overrides should call super first so the key input handler is released; a thrown message
     * becomes the toast text.
     */
    public void onStop() throws Exception {
        setKeyInputHandler(null);
    }

    /**
     * Logs, then reports success with a null result; with no callback set nothing is reported.
     */
    protected void onSuccess() {
        LogManager.log("Post-payment processing finished: %s for order: %s", this, getOrder());

        Callback callback = getCallback();
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Does nothing until getLeftButton has created the button.
     */
    public void goBack() {
        if (mBackButton != null) {
            mBackButton.performClick();
        }
    }
}
