/*
 * Pays an order by charging a stored card token. When the form is shown, it first checks that the
 * company has a token provider and that the order's customer is synced. If the original payment is
 * voided, it runs a void instead; otherwise it fetches the customer's tokens from the server into
 * the token picker. getCreditCardPaymentRequest turns the chosen token into a Token-type request
 * for the current provider, and finalizePayment records that token before the parent class
 * finishes. Signature, tip, swipe and typed card entry are switched off for this flow.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.app.Activity;
import android.view.View;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardTokensGetTask;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardVoidTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;

import java.util.List;

public class TokenPaymentFragment extends CreditCardPaymentFragment {

    /**
     * Holds the void started by refundPayment while it runs; the void completion listener sets it
     * back to null.
     */
    protected CreditCardVoidTask mCreditCardVoidTask;

    @Override
    protected boolean isSignatureEnabled() {
        return false;
    }
    /**
     * Passed unchanged to CreditCardVoidTask as its fallback flag; a subclass can override it to
     * return true.
     */
    protected boolean shouldFallbackOnRefundIfVoidFails() {
        return false;
    }

    @Override
    protected DBCreditCardToken getCreditCardToken() {
        // Returns whatever is selected in mTokenItem, whose options are the tokens loaded in
        // showPaymentForm.
        return (DBCreditCardToken) mTokenItem.getValue();
    }

    /**
     * Returns null when there is no current company or the company has no token provider;
     * showPaymentForm then cancels the payment.
     */
    protected Integer getCurrentTokenProviderId() {
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return null;
        }

        DBCompany.MerchantType tokenProvider = company.getCreditCardTokenProvider();
        if (tokenProvider == null) {
            return null;
        }

        return tokenProvider.getProviderId();
    }

    @Override
    protected CreditCardPaymentTask.CreditCardPaymentRequest getCreditCardPaymentRequest(DBOrder order, DBCustomer customer) {
        CreditCardPaymentTask.CreditCardPaymentRequest request = super.getCreditCardPaymentRequest(order, customer);

        request.type = CreditCardPaymentTask.CreditCardPaymentType.Token;
        request.creditCardToken = getCreditCardToken().token;

        // The provider id is overwritten only when one is configured; otherwise the value set by
        // the parent request stays.
        Integer currentProviderId = getCurrentTokenProviderId();

        if (currentProviderId != null) {
            request.creditCardProviderId = currentProviderId;
        }

        return request;
    }

    /**
     * Clears the signature and tip and hides the swipe, card number, CVV and expiry fields, since
     * the token stands in for typed card data.
     */
    protected void hideAllUiElements() {
        this.setSignature(null);

        this.setTipAmount(0d);

        this.mSwipeDataItem.setVisibility(View.GONE);
        this.mCardNumberItem.setVisibility(View.GONE);
        this.mCvvItem.setVisibility(View.GONE);
        this.mExpirationDateItem.setVisibility(View.GONE);
    }

    @Override
    public void showPaymentForm() {
        if (mForm == null) {
            return;
        }

        hideAllUiElements();

        // Drops any earlier token choice before a new list is requested.
        this.mTokenItem.setValue(null);

        Integer currentProviderId = getCurrentTokenProviderId();

        DBOrder order = this.getOrder();
        DBCustomer customer = order.getCustomer();
        // Without a token provider or a synced customer no tokens can be fetched, so the payment
        // is cancelled at once.
        if (currentProviderId == null || !DBCustomer.isValidSyncedCustomer(customer)) {
            requestToCancelPayment();
            return;
        }

        // A voided original payment is reversed instead of loading tokens; refundPayment shows
        // LOADING and the void listener ends the flow.
        if (refundPaymentIfNeeded(order, customer)) {
            return;
        }

        // The callback may arrive off the main thread, so the UI work is posted with
        // runOnUiThread, and it is dropped if the fragment is no longer attached.
        CreditCardTokensGetTask task = new CreditCardTokensGetTask(customer.id, currentProviderId, new CreditCardTokensGetTask.GettingCreditCardTokensCompletionListener() {
            @Override
            public void onGettingCreditCardTokensCompleted(boolean success, String errorMessage, final List<DBCreditCardToken> tokens) {
                Activity activity = getActivity();
                if (activity == null){
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setState(State.DEFAULT);
                        if (success) {
                            // An empty token list shows an error toast and sets no new options on
                            // the picker.
                            if (tokens.size() > 0) {
                                mTokenItem.setOptionsModels(tokens);
                            } else {
                                ICAlertDialog.toastError(R.string.customer_has_no_tokens);
                            }
                        } else {
                            ICAlertDialog.toastError(errorMessage);
                        }
                    }
                });
            }
        });
        // LOADING is set before execute, so it is already in place when the callback resets the
        // state to DEFAULT.
        setState(State.LOADING);
        task.execute();
    }

    protected boolean refundPaymentIfNeeded(DBOrder order, DBCustomer customer) {
        DBPayment originalPayment = getOriginalPayment();
        if (originalPayment != null && originalPayment.isVoid()) {
            return refundPayment(order, customer, originalPayment, null);
        }
        return false;
    }

    /**
     * Always returns true, which tells callers such as refundPaymentIfNeeded that the void task
     * now owns the flow and they must stop.
     */
    protected boolean refundPayment(DBOrder order, DBCustomer customer, DBPayment payment, Double amount) {
        mCreditCardVoidTask = new CreditCardVoidTask(order.temporaryOrderId, customer.id, payment.creditCardProviderId, payment.externalTransactionData, amount,
                shouldFallbackOnRefundIfVoidFails(), getVoidCompletionListener());
        setState(State.LOADING);
        mCreditCardVoidTask.execute();
        return true;
    }

    protected CreditCardVoidTask.CreditCardVoidCompletionListener getVoidCompletionListener() {
        return new CreditCardVoidTask.CreditCardVoidCompletionListener(){
            @Override
            public void onCreditCardVoidCompleted(CreditCardVoidTask task, boolean success, String message, CreditCardPaymentTask.CreditCardPaymentResponse response) {
                // Cleared first, so the field refers only to a task that is still running.
                mCreditCardVoidTask = null;

                if (success) {
                    // On success the original payment is reported as cancelled; on failure the
                    // message is shown and the payment is cancelled.
                    notifyListenerOfCancelledPayment(getOriginalPayment());
                } else {
                    ICAlertDialog.toastError(message);
                    requestToCancelPayment();
                }
            }
        };
    }

    @Override
    protected void finalizePayment(CreditCardPaymentTask.CreditCardPaymentResponse paymentResponse) {
        // Sets the chosen token before the parent's finalization runs.
        this.setCreditCardToken(getCreditCardToken());
        super.finalizePayment(paymentResponse);
    }
}
