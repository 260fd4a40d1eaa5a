/*
 * Numpad page where a new tip is typed for one payment. The parent sets the payment and listener
 * before pushing it. Each numpad change replaces the stored amount and redraws the payment and tip
 * rows, and pressing enter hands the payment and current amount to the listener. Redrawing is
 * skipped until the view exists, so setters may run earlier and onViewCreated catches up.
 */
package com.velmeren.UI.Modules.Orders.TipAdjustment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.Numpad.FinancialNumpadFragment;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class TipAdjustmentFragment extends ICFragment {

    /**
     * Called only when enter is pressed and a payment is set; the amount is passed unrounded.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onNewTipAmountEntered(DBPayment payment, double newTipAmount);
    }

    private EventListener mListener;

    @Override
    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    private DBPayment mPayment;
    private TextViewFormItem mPaymentDescriptionFormItem;
    private TextViewFormItem mTipAmountFormItem;
    /**
     * Tip in currency units as a double, starting at 0; the parent resets it to 0 on every push.
     */
    private double mNewTipAmount = 0;

    public void setPayment(DBPayment payment) {
        mPayment = payment;
    }

    private double getNewTipAmount() {
        return mNewTipAmount;
    }

    /**
     * Redraws right away; before the view is created the redraw does nothing and onViewCreated
     * applies the value.
     */
    public void setNewTipAmount(double newTipAmount) {
        mNewTipAmount = newTipAmount;
        invalidateView();
    }

    public DBPayment getPayment() {
        return mPayment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tip_adjustment, container, false);

        mPaymentDescriptionFormItem = (TextViewFormItem) view.findViewById(R.id.paymentDescriptionItem);
        mTipAmountFormItem = (TextViewFormItem) view.findViewById(R.id.tipAmountItem);

        NumpadFragment numpadFragment = new FinancialNumpadFragment();
        // MONEY style without a plus/minus button, so the numpad offers no sign toggle.
        numpadFragment.setShowPlusMinusButton(false);
        numpadFragment.setStyle(NumpadFragment.Style.MONEY);
        numpadFragment.setListener(new NumpadFragment.EventListener() {
            @Override
            public void onNumpadValueChanged(NumpadFragment fragment, Number value) {
                // Every keypress replaces the stored amount, so the value sent on enter is the
                // last one shown.
                setNewTipAmount(value.doubleValue());
            }

            @Override
            public void onNumpadDidPressEnter(NumpadFragment fragment) {
                DBPayment payment = TipAdjustmentFragment.this.getPayment();
                // Enter with no payment shows an error and notifies nobody.
                if (payment == null) {
                    ICAlertDialog.error(R.string.no_payments_to_adjust_tip);
                    return;
                }
                EventListener listener = TipAdjustmentFragment.this.getListener();
                if (listener != null) {
                    listener.onNewTipAmountEntered(payment, TipAdjustmentFragment.this.getNewTipAmount());
                }
            }
        });
        getChildFragmentManager().beginTransaction().replace(R.id.numpadContainer, numpadFragment).commit();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    private void invalidateView() {
        // Both guards let setters run before the view or payment exists without touching null form
        // items.
        if (getView() == null) return;

        DBPayment payment = getPayment();
        if (payment == null) return;

        // Shows the formatted payment amount followed by the payment description in parentheses.
        String paymentName = String.format("%s (%s)", Money.formatCurrency(payment.paymentAmount), payment.paymentDescription);
        mPaymentDescriptionFormItem.setValue(paymentName);
        mTipAmountFormItem.setValue(Money.formatCurrency(getNewTipAmount()));
    }
}
