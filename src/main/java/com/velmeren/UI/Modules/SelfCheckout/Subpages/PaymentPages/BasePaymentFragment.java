/*
 * Shows one payment-method page inside a self-checkout screen and reports how the payment ends to
 * the parent listener. A caller hands in the order, method and page through the public
 * showPaymentPage; the page is placed in the paymentFragment container as a child fragment and
 * gets this fragment as its listener. The page then calls back with tips, completion, cancellation
 * or back navigation. invalidateView redraws the total and tip line from mPaymentAmount and the
 * page's tip, and subclasses supply only the layout.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingPinPadFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public abstract class BasePaymentFragment<T extends PaymentMethodPageFragment> extends ICFragment
        implements SelfOrderingPinPadFragment.EventListener {

    protected T mPaymentPage;
    /**
     * Order total taken when the page is shown, without any tip; it is set back to 0 once the
     * payment finishes.
     */
    protected double mPaymentAmount;

    private TextView mTotalTextView;
    private TextView mTipsInfoTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(this.getLayoutResId(), container, false);

        this.mTotalTextView = view.findViewById(R.id.total_text_view);
        this.mTipsInfoTextView = view.findViewById(R.id.tips_info);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.showPaymentPage();
        this.invalidateView();
    }

    /**
     * May run before or after the view exists: amount, method, order and sale mode are pushed into
     * the page first, so it is configured before the transaction attaches it.
     */
    public void showPaymentPage(DBOrder order, PaymentMethod paymentMethod, T paymentPage) {
        this.mPaymentAmount = order.getTotalToPay();
        this.mPaymentPage = paymentPage;
        this.mPaymentPage.setRequestedPaymentAmount(this.mPaymentAmount);
        this.mPaymentPage.setPaymentMethod(paymentMethod);
        this.mPaymentPage.setOrder(order);
        this.mPaymentPage.setIsRefund(false);
        this.showPaymentPage();
        this.invalidateView();
    }

    /**
     * Runs from onViewCreated and from the public showPaymentPage, so a page set before the view
     * exists is still attached later; the null checks make either call a no-op until both a page
     * and an activity are present. Each call adds a back-stack entry.
     */
    private void showPaymentPage() {
        if (this.mPaymentPage != null && getActivity() != null) {
            this.mPaymentPage.setListener(this);
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.paymentFragment, this.mPaymentPage)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * With no page, as after a finished payment, the labels keep their last text.
     */
    protected void invalidateView() {
        if (this.mPaymentPage == null) {
            return;
        }

        if (this.mTotalTextView != null) {
            this.mTotalTextView.setText(Money.formatCurrency(this.mPaymentAmount));
        }

        // If the layout has no tips_info view, the total shows only mPaymentAmount and the tip is
        // never read.
        if (this.mTipsInfoTextView != null) {
            double tipAmount = this.mPaymentPage.getTipAmount();
            // Overwrites the tip-free total set just above, e.g. amount 20.00 and tip 3.00 show
            // the formatted 23.00.
            if (this.mTotalTextView != null) {
                this.mTotalTextView.setText(Money.formatCurrency(this.mPaymentAmount + tipAmount));
            }

            String tipsText = "";
            // A zero or negative tip clears the tip line.
            if (tipAmount > 0) {
                String totalString = LocalizationManager.getString(R.string.payment_dialog_total_with_tip,
                        Money.formatCurrency(this.mPaymentAmount),
                        Money.formatCurrency(tipAmount));

                tipsText = LocalizationManager.getString(R.string.payment_dialog_title_sale, totalString);
            }

            this.mTipsInfoTextView.setText(tipsText);
        }
    }

    @Override
    public void onTipsReceived(double tipAmount) {
        if (this.mPaymentPage != null) {
            this.mPaymentPage.setTipAmount(tipAmount);
        }
        this.invalidateView();
    }

    @Override
    public void onPaymentMethodPageFinishedPayment(DBPayment payment, boolean isPartialPayment) {
        if (this.mPaymentPage != null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .remove(this.mPaymentPage)
                    .commit();
            this.mPaymentAmount = 0;
            this.mPaymentPage = null;
        }

        if (getListener() != null) {
            ((EventListener) getListener()).onPaymentFinished(payment);
        }
    }

    @Override
    public void onPaymentMethodPageCancelledPayment(DBPayment payment) {
        if (getListener() != null) {
            ((EventListener) getListener()).onPaymentCancelled(payment);
        }
    }

    @Override
    public void onPaymentMethodPagePaymentError(String error) { }

    @Override
    public void onPaymentMethodPagePaymentRetry() { }

    @Override
    public void onPaymentMethodPageCompletedPayments() { }

    @Override
    public void onBackNavigation() {
        if (getListener() != null) {
            ((EventListener) getListener()).onBackNavigation();
        }
    }

    /**
     * Must contain a view with id paymentFragment as the page container; total_text_view and
     * tips_info may be absent.
     */
    protected abstract int getLayoutResId();

    /**
     * The parent given to setListener must implement this, as every callback casts getListener()
     * to it without checking.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onPaymentFinished(DBPayment payment);
        void onPaymentCancelled(DBPayment payment);
        void onBackNavigation();
    }
}
