/*
 * Base for two-step bonus payments: the first action checks the balance, and once the state is
 * ReadyToPay the next action redeems. Subclasses implement checkBalance and processBonuses, and
 * call goToReadyToPayState when a balance is known. Any exception from either method is logged and
 * reported as an error. Every state change redraws the view. The Wait state disables the action
 * button, hides cancel and refuses cancellation.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.view.View;

import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

abstract public class CustomerBonusesPaymentFragment extends BaseProcessingPaymentFragment {

    private String mAmountAvailableDescription;
    /**
     * Set by goToReadyToPayState to the lower of the requested amount and the balance.
     */
    private double mAmountToRedeem;

    protected abstract void checkBalance() throws Exception;

    protected abstract void processBonuses() throws Exception;

    @Override
    protected String getActionButtonTitle() {
        return LocalizationManager.getString(getState() == State.ReadyToPay
                ? R.string.app_general_add_payment
                : R.string.check_balance);
    }

    public double getAmountToRedeem() {
        return mAmountToRedeem;
    }

    public void setAmountToRedeem(double mAmountToRedeem) {
        this.mAmountToRedeem = mAmountToRedeem;
    }

    public String getAmountAvailableDescription() {
        return mAmountAvailableDescription;
    }

    public void setAmountAvailableDescription(String mAmountAvailableDescription) {
        this.mAmountAvailableDescription = mAmountAvailableDescription;
    }

    @Override
    public void setState(State value) {
        // Setting the same state again returns early and does not redraw.
        if (value == mState) {
            return;
        }

        mState = value;
        invalidateView();
    }

    @Override
    public void processPayment() {
        // Every state other than ReadyToPay, including Error, runs a balance check.
        State state = getState();
        try {
            if (state == State.ReadyToPay) {
                processBonuses();
            } else {
                checkBalance();
            }
        } catch (Exception e) {
            LogManager.log(e);
            reportError(e.getMessage());
        }
    }

    @Override
    protected void invalidateView() {
        // The state can change before the view exists; in that case redrawing is skipped.
        if (getView() == null) {
            return;
        }

        State state = getState();
        // The total line shows the full payment amount, not the amount to redeem.
        mPaymentTotalTextView.setText(Money.formatCurrency(getFullPaymentAmount()));

        String actionButtonTitle = state == State.Wait
                ? LocalizationManager.getString(R.string.processing_ellipsis)
                : getActionButtonTitle();

        if (mCancelButton != null) {
            mCancelButton.setVisibility(state == State.Wait ? View.INVISIBLE : View.VISIBLE);
        }

        mProgressBar.setVisibility(state == State.Wait ? View.VISIBLE : View.INVISIBLE);
        mAvailableBalanceTitle.setVisibility(state == State.ReadyToPay ? View.VISIBLE : View.INVISIBLE);
        mAvailableBalanceValue.setVisibility(state == State.ReadyToPay ? View.VISIBLE : View.INVISIBLE);
        mAvailableBalanceValue.setText(getAmountAvailableDescription());

        mActionButton.setText(actionButtonTitle);
        mActionButton.setEnabled(state != State.Wait);

        // The error text is hidden in every state except Error, where it is left as it is.
        if (mErrorTextView != null && state != State.Error) {
            mErrorTextView.setVisibility(View.INVISIBLE);
        }
    }

    protected boolean goToReadyToPayState(double balance) {
        // Redeems no more than the requested amount. With 50 requested and a balance of 30, 30 is
        // redeemed; with a balance of 80, 50 is redeemed. The full balance is still what is
        // displayed.
        setAmountToRedeem(Math.min(getRequestedPaymentAmount(), balance));
        setAmountAvailableDescription(Money.formatCurrency(balance));
        setState(State.ReadyToPay);

        return true;
    }

    @Override
    public void requestToCancelPayment() {
        // Cancelling during Wait only shows a toast, so a running request cannot be abandoned
        // midway.
        if (getState() == State.Wait) {
            ICAlertDialog.toastError(R.string.please_wait_operation_is_completed);
            return;
        }

        super.requestToCancelPayment();
    }
}
