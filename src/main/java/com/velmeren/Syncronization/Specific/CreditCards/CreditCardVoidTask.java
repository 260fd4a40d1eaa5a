/*
 * Asks the server to void an earlier credit card transaction, identified by its external
 * transaction data, and optionally to refund when the void fails. The constructor sends the order,
 * customer, provider, transaction data, amount and refund flag. It also keeps the provider id for
 * the reply. A valid reply is turned into the same CreditCardPaymentResponse type that
 * CreditCardPaymentTask uses, so listeners of both tasks can share handling code.
 */
package com.velmeren.Syncronization.Specific.CreditCards;

import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CreditCardVoidTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/payment/creditcard/void";

    /**
     * Kept because the void reply is not read for a provider id; it is copied into the response
     * instead.
     */
    private final Integer mCreditCardProviderId;
    private final CreditCardVoidCompletionListener mListener;

    public CreditCardVoidTask(String temporaryOrderId, Integer customerId, Integer creditCardProviderId,
                              String externalTransactionData, Double amount, boolean refundIfFails,
                              CreditCardVoidCompletionListener listener) {
        super(1, mResourceUrl, prepareParams(
                temporaryOrderId,
                customerId,
                creditCardProviderId,
                externalTransactionData,
                amount,
                refundIfFails
        ));
        this.mCreditCardProviderId = creditCardProviderId;
        this.mListener = listener;
    }

    private static Map<String, Object> prepareParams(String temporaryOrderId,
                                                     Integer customerId,
                                                     Integer creditCardProviderId,
                                                     String externalTransactionData,
                                                     Double amount,
                                                     boolean refundIfFails)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("temporaryOrderId", temporaryOrderId);
        params.put("customerId", customerId);
        // The key name matches the one CreditCardPaymentTask uses for the provider. Unlike there,
        // it is always present, even when the id is null.
        params.put("creditCardProvider", creditCardProviderId);
        params.put("externalTransactionData", externalTransactionData);
        // Passed through to the server, which decides whether a failed void turns into a refund.
        params.put("refundIfFails", refundIfFails);
        // The amount is sent exactly as given, boxed and possibly null; unlike the payment task,
        // no absolute value is taken.
        params.put("amount", amount);

        return params;
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        notifyCompletionListeners(false, error.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject data) {
        CreditCardPaymentTask.CreditCardPaymentResponse response = new CreditCardPaymentTask.CreditCardPaymentResponse();
        JSONObject responseData = data.optJSONObject("data");
        // Every void response is labelled Linked, whatever type the original payment had.
        response.type = CreditCardPaymentTask.CreditCardPaymentType.Linked;
        response.creditCardProviderId = mCreditCardProviderId;

        if(responseData != null) {
            // The org.json opt calls give NaN for a missing amount and "" for missing transaction
            // data. Both fields stay null only when "data" itself is absent.
            response.amount = responseData.optDouble("amount");
            response.transactionData = responseData.optString("externalTransactionData");
        }

        notifyCompletionListeners(true, null, response);
    }

    private void notifyCompletionListeners(boolean success, String message, CreditCardPaymentTask.CreditCardPaymentResponse response) {
        if (mListener != null) {
            mListener.onCreditCardVoidCompleted(this, success, message, response);
        }
    }

    public interface CreditCardVoidCompletionListener {
        void onCreditCardVoidCompleted(CreditCardVoidTask task, boolean success, String message, CreditCardPaymentTask.CreditCardPaymentResponse response);
    }
}
