/*
 * Adapts the register's pin pad card payment screen for self ordering. It uses its own layout,
 * attaches a SelfOrderingSubPage to the created view and makes itself that sub page's listener. It
 * shows a swipe icon and progress text only in the Wait state and reports no service fee. Back
 * navigation first asks the base class to cancel the payment, then passes the event to the
 * listener, which must implement the combined EventListener below.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.PinPadPaymentFragment;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingSubPage;

public class SelfOrderingPinPadFragment extends PinPadPaymentFragment implements SelfOrderingSubPage.EventListener {

    private View mSwipeIconView;
    private TextView mProgressTextView;

    private final SelfOrderingSubPage mSubPage = new SelfOrderingSubPage();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The base class may return no view, and the early return skips the lookups and sub page
        // setup that need one.
        if (view == null) {
            return null;
        }

        mSwipeIconView = view.findViewById(R.id.swipe_icon_view);
        mProgressTextView = view.findViewById(R.id.progress_text_view);

        mSubPage.init(view);
        mSubPage.setListener(this);

        setWaitingMessage(R.string.selfcheckout_cc_payment_waiting_for_pin_pad);

        return view;
    }

    @Override
    protected void setState(State state) {
        // Both views are found in onCreateView, so setState must not run before the view exists,
        // or these fields are still null.
        super.setState(state);

        boolean isWaitState = state == State.Wait;
        mSwipeIconView.setVisibility(isWaitState ? View.VISIBLE : View.GONE);
        mProgressTextView.setVisibility(isWaitState ? View.VISIBLE : View.GONE);
    }

    @Override
    public double getServiceFeeAmount() {
        return 0;
    }

    @Override
    public EventListener getListener() {
        // The cast expects the listener set on the base fragment to implement this class's
        // EventListener; any other type throws ClassCastException.
        return (EventListener) super.getListener();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_so_pinpad_payment;
    }

    @Override
    public void onBackNavigation() {
        // Cancellation is requested before the listener hears of the back event.
        requestToCancelPayment();

        if (getListener() != null) {
            getListener().onBackNavigation();
        }
    }

    public interface EventListener extends SelfOrderingSubPage.EventListener, PaymentMethodPageFragment.EventListener {
    }
}
