/*
 * Queries the server for the state of a card payment by order id and encrypted transaction id. It
 * then hands the external transaction data from the reply to one listener. The transaction id is
 * encrypted the same way as in CreditCardPaymentTask. Either onReceivedValidJson or onError ends
 * up calling notifyCompletionListeners.
 */
package com.velmeren.Syncronization.Specific.CreditCards;

import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetCreditCardPaymentStatusTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/payment/creditcard/status";

    private CompletionListener mListener;

    public GetCreditCardPaymentStatusTask(String temporaryOrderId, String transactionId, CompletionListener listener) {
        super(1, mResourceUrl, prepareParams(temporaryOrderId, transactionId));
        mListener = listener;
    }

    private static Map<String, Object> prepareParams(String temporaryOrderId, String transactionId) {
        Map<String, Object> params = new HashMap<>();
        // The id is passed to the encryptor as given. Unlike
        // CreditCardPaymentTask.getEncryptedValue, there is no empty-string substitution before
        // encrypting and no trim afterwards.
        String encryptedTransactionId = CryptographyManager.aes256EncryptToBase64(
                transactionId,
                "CREDIT_CARD_ENCRYPTION_KEY_PLACEHOLDER");
        // A null encryption result is sent as "" rather than null.
        encryptedTransactionId = (encryptedTransactionId == null ? "" : encryptedTransactionId);

        params.put("temporaryOrderId", temporaryOrderId);
        params.put("transactionId", encryptedTransactionId);

        return params;
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        notifyCompletionListeners(false, error.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject data) {
        JSONObject responseData = data.optJSONObject("data");
        // Stays null only when the reply has no "data" object; a missing "externalTransactionData"
        // key inside it yields "".
        String transactionData = null;

        if(responseData != null) {
            transactionData = responseData.optString("externalTransactionData");
        }

        notifyCompletionListeners(true, null, transactionData);
    }

    private void notifyCompletionListeners(boolean success, String message, String transactionData) {
        if (mListener != null) {
            mListener.onCompleted(this, success, message, transactionData);
        }
    }

    public interface CompletionListener {
        void onCompleted(GetCreditCardPaymentStatusTask task, boolean success, String message, String transactionData);
    }
}
