/*
 * Hosts a WaitingTipsView, passes it the stored payment method and relays its tip and back events
 * to this fragment's listener. As in the tips fragment, a payment method set before the view
 * exists is stored and applied in onCreateView.
 */
package com.velmeren.UI.Shared.Tips;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Tips.WaitingTipsView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class WaitingTipsFragment extends ICFragment implements WaitingTipsView.EventListener {
    public interface EventListener extends ICFragment.EventListener {
        void onTipAmountSelected(double tipAmount);
        void onBackButtonClick();
    }

    private WaitingTipsView mWaitingTipsView;
    /**
     * May be set before the view exists; invalidateView applies it once mWaitingTipsView is found.
     */
    private PaymentMethod mPaymentMethod;

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        mPaymentMethod = paymentMethod;

        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waiting_display_tips, container, false);

        mWaitingTipsView = view.findViewById(R.id.tipsView);
        mWaitingTipsView.setEventListener(this);

        invalidateView();

        return view;
    }

    private void invalidateView() {
        // No view before onCreateView, so the stored value waits to be applied there.
        if (mWaitingTipsView == null) {
            return;
        }

        mWaitingTipsView.setPaymentMethod(mPaymentMethod);
    }

    // region WaitingTipsView.EventListener
    @Override
    public void onTipAmountSelected(double tipAmount) {
        // Events are dropped silently when no listener is set.
        if (getListener() != null) {
            getListener().onTipAmountSelected(tipAmount);
        }
    }

    @Override
    public void onBackButtonClick() {
        if (getListener() != null) {
            getListener().onBackButtonClick();
        }
    }
    //endregion

    @Override
    public EventListener getListener() {
        // The cast throws a ClassCastException if the listener set on the base class does not
        // implement WaitingTipsFragment.EventListener.
        return (WaitingTipsFragment.EventListener) super.getListener();
    }
}
