/*
 * Pays with a customer's bonus balance through a server-side balance check and a WebPaymentTask.
 * Subclasses supply the balance task, the web payment type and the error message for an empty
 * result. checkBalance moves the page to Wait and then to ready-to-pay with the returned balance.
 * processBonuses sends the redeem amount plus tip and turns the response into a payment. Numpad
 * and key input are switched off for this page.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

public abstract class BuiltInCustomerBonusesPaymentFragment extends CustomerBonusesPaymentFragment {

    //region Abstract
    protected abstract AuthenticatedJsonTask createCheckBalanceTask(DBCustomer customer, Callback<Double> callback);
    /**
     * Sets the type sent with the web payment. Its value from the response is stored on the
     * payment's custom attributes.
     */
    protected abstract WebPaymentTask.WebPaymentType getWebPaymentType();
    protected abstract int getNotEnoughBonusesErrorMessage();
    //endregion

    //region CustomerBonusesPaymentFragment
    @Override
    protected void showNumpad() {
    }

    @Override
    public KeyInputReadyFrameLayout getKeyInputHandler() {
        return null;
    }

    @Override
    protected int getHintForCodeField() {
        return R.string.customer_bonuses;
    }

    @Override
    protected String getIconForCodeField() {
        return "ic_local_play";
    }

    @Override
    public void checkBalance() {
        final DBCustomer customer = getOrder().getCustomer();

        // If the customer is not a valid synced customer, the method returns without changing
        // state and no balance is requested.
        if (!DBCustomer.isValidSyncedCustomer(customer)) {
            return;
        }

        setState(BaseProcessingPaymentFragment.State.Wait);
        createCheckBalanceTask(customer, new Callback<Double>() {
            @Override
            public void onSuccess(Double value) {
                // The balance returned by the server becomes the amount available when the page
                // enters its ready-to-pay state.
                goToReadyToPayState(value);
            }

            @Override
            public void onError(Exception e) {
                reportError(e.getMessage());
            }
        }).execute();
    }

    @Override
    protected void processBonuses() throws Exception {
        DBOrder order = getOrder();
        boolean isRefund = isRefund();
        double paymentAmount = getAmountToRedeem();

        // A zero or negative redeem amount is rejected with a localized exception before any
        // network call is made.
        if (paymentAmount <= 0) {
            throw new Exception(LocalizationManager.getString(R.string.zero_payments_are_not_allowed));
        }

        WebPaymentTask.WebPaymentCompletionListener completionListener = new WebPaymentTask.WebPaymentCompletionListener() {
            @Override public void onWebPaymentCompleted(WebPaymentTask task, boolean status, String message, WebPaymentTask.WebPaymentResponse response) {
                if (status) {
                    // A successful response with amount 0 is treated as not enough bonuses, and no
                    // payment is created.
                    if (response.amount == 0) {
                        reportError(getNotEnoughBonusesErrorMessage());
                    } else {
                        DBPayment payment = preparePayment(response);
                        payment.getCustomAttributes().webPaymentTypeId = response.type.getValue();
                        onPaymentPrepared(payment);
                    }
                } else {
                    reportError(message);
                }
            }
        };

        WebPaymentTask paymentTask = new WebPaymentTask(
                getWebPaymentType(),
                order.customerId,
                null,
                Money.add(paymentAmount, getTipAmount()),
                isRefund,
                true,
                null,
                completionListener);

        setState(BaseProcessingPaymentFragment.State.Wait);
        paymentTask.execute();
    }
    //endregion

    //region Subclass

    protected DBPayment preparePayment(WebPaymentTask.WebPaymentResponse paymentResponse) {
        // The payment uses the amount the server reports, not the requested amount. Subclasses may
        // override this to read more from the response.
        return preparePayment(paymentResponse.amount);
    }

    //endregion
}
