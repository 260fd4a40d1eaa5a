/*
 * A full-width popup wrapping a WaitingTipsFragment for a given payment method. show() builds it,
 * stores the method and listener, shows it and returns the instance. onCreateView places the inner
 * fragment in the base popup's container and listens to it; a tip choice or back press is
 * forwarded to the outer listener before the popup dismisses itself.
 */
package com.velmeren.UI.Shared.Tips;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class WaitingTipsPopupFragment extends PopupFragment implements WaitingTipsFragment.EventListener {
    public interface EventListener {
        void onTipAmountSelected(double tipAmount);
        void onTipsBackButtonClick();
    }

    private EventListener mListener;
    private final WaitingTipsFragment mWaitingTipsFragment = new WaitingTipsFragment();

    /**
     * Returns the popup so the caller can dismiss it later through close().
     */
    public static WaitingTipsPopupFragment show(FragmentManager fragmentManager,
                                                PaymentMethod paymentMethod,
                                                EventListener listener) {
        WaitingTipsPopupFragment popupFragment = new WaitingTipsPopupFragment();
        popupFragment.setPaymentMethod(paymentMethod);
        popupFragment.setListener(listener);
        // The localized waiting string is used as the fragment transaction tag.
        popupFragment.show(fragmentManager, LocalizationManager.getString(R.string.waiting_for_tips));
        return popupFragment;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 1.0f;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        mWaitingTipsFragment.setPaymentMethod(paymentMethod);
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        getChildFragmentManager().beginTransaction().replace(R.id.container, mWaitingTipsFragment).commit();
        // commit is asynchronous, so this listener is set before the inner fragment builds its
        // view.
        mWaitingTipsFragment.setListener(this);

        return view;
    }

    // region WaitingTipsFragment.EventListener
    @Override
    public void onTipAmountSelected(double tipAmount) {
        if (getListener() != null) {
            getListener().onTipAmountSelected(tipAmount);
        }

        // Dismisses whether or not a listener is set.
        dismiss();
    }

    @Override
    public void onBackButtonClick() {
        if (getListener() != null) {
            // The inner back event is reported as onTipsBackButtonClick on this popup's listener.
            getListener().onTipsBackButtonClick();
        }

        dismiss();
    }
    // endregion

    public void close() { this.dismiss(); }
}
