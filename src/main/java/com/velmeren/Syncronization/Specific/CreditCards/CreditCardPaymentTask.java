/*
 * Sends one credit card payment request to the server and reports the outcome to a single
 * listener. The constructor turns a CreditCardPaymentRequest into a flat parameter map, encrypting
 * the card number, CVV, swipe data, token and transaction id. It keeps the request's payment type
 * so the response can carry it. On a valid JSON reply, onReceivedValidJson builds a
 * CreditCardPaymentResponse from the "data" object. On failure, onError reports the exception
 * message, so the listener is called from exactly one of the two paths.
 */
package com.velmeren.Syncronization.Specific.CreditCards;

import android.text.TextUtils;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CreditCardPaymentTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/payment/creditcard";

    /**
     * Copied from the request because the server reply is not read for a type; it is echoed back
     * in the response.
     */
    private CreditCardPaymentType mType;
    private CreditCardPaymentCompletionListener mListener;

    public CreditCardPaymentTask(CreditCardPaymentRequest request, CreditCardPaymentCompletionListener listener) {
        super(1, mResourceUrl, prepareParams(request));

        mType = request.type;
        mListener = listener;
    }

    /**
     * Encrypts with AES-256 under a constant key and Base64-encodes the result. A null or empty
     * value is encrypted as an empty string, and a null result becomes "", so the map never holds
     * null for these fields.
     */
    private static String getEncryptedValue(String value) {
        String result = CryptographyManager.aes256EncryptToBase64(
                TextUtils.isEmpty(value) ? "" : value,
                "CREDIT_CARD_ENCRYPTION_KEY_PLACEHOLDER"
        );

        // Trimming removes surrounding whitespace, such as a trailing line break that some Base64
        // encoders add.
        return (result == null ? "" : result).trim();
    }

    /**
     * Builds the request body. request.type must be non-null, or getValue throws.
     */
    private static Map<String, Object> prepareParams(CreditCardPaymentRequest request) {
        Map<String, Object> params = new HashMap<>();
        params.put("paymentType", request.type.getValue());
        params.put("temporaryOrderId", request.temporaryOrderId);
        params.put("customerId", request.customerId);
        // Amounts are always sent as positive values; direction is carried by isRefund instead, so
        // a ticketTotal of -12.5 is sent as 12.5.
        params.put("ticketTotal", Math.abs(request.ticketTotal));
        params.put("amount", Math.abs(request.paymentAmount));
        params.put("isRefund", request.isRefund);
        params.put("cardholderName", request.cardholderName);
        params.put("creditCardNumber", getEncryptedValue(request.creditCardNumber));
        // The expiry date is formatted with the shared send-date formatter, or sent as null when
        // absent.
        params.put("expirationDate",
                request.expirationDate == null ? null : SyncableEntity.sSendDateFormatter.format(request.expirationDate));
        params.put("cvv", getEncryptedValue(request.cvv));
        params.put("postalCode", request.postalCode);
        params.put("swipeData", getEncryptedValue(request.swipeData));
        params.put("creditCardToken", getEncryptedValue(request.creditCardToken));
        params.put("creditCardId", request.creditCardId);
        params.put("transactionId", getEncryptedValue(request.transactionId));
        params.put("paymentsSplited", request.paymentsSplited);
        params.put("paymentsSplitNumber", request.paymentsSplitNumber);
        // The provider key is added only when an id is set, so the server sees no
        // "creditCardProvider" entry otherwise.
        if (request.creditCardProviderId != null) {
            params.put("creditCardProvider", request.creditCardProviderId);
        }

        return params;
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        notifyCompletionListeners(false, error.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject data) {
        // With org.json, missing "amount" or "creditCardProviderId" keys yield NaN and 0 rather
        // than null. The response fields are therefore non-null whenever "data" exists, and stay
        // null only when "data" is absent.
        CreditCardPaymentResponse response = new CreditCardPaymentResponse();
        JSONObject responseData = data.optJSONObject("data");
        response.type = mType;

        if(responseData != null) {
            response.amount = responseData.optDouble("amount");
            response.creditCardProviderId = responseData.optInt("creditCardProviderId");
            response.transactionData = responseData.optString("externalTransactionData");
        }

        // Success is reported even when "data" is missing, with only the type set.
        notifyCompletionListeners(true, null, response);
    }

    private void notifyCompletionListeners(boolean success, String message, CreditCardPaymentResponse response) {
        if (mListener != null) {
            mListener.onCreditCardPaymentCompleted(this, success, message, response);
        }
    }

    public interface CreditCardPaymentCompletionListener {
        void onCreditCardPaymentCompleted(CreditCardPaymentTask task, boolean success, String message, CreditCardPaymentResponse response);
    }

    /**
     * getValue is the number sent as "paymentType", for example PinPadEntry sends 6.
     */
    public enum CreditCardPaymentType {
        Swipe(1),
        Entry(2),
        Token(3),
        PinPad(4),
        PinPadSwipe(5),
        PinPadEntry(6),
        Linked(7);

        private int mValue;

        CreditCardPaymentType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * String fields default to "" so the encryption helper gets a value. The boxed Integer and
     * Boolean fields may stay null and are then sent as null.
     */
    public static class CreditCardPaymentRequest {
        public String temporaryOrderId;
        public CreditCardPaymentType type;
        public Integer customerId;
        public String cardholderName = "";
        public String creditCardNumber = "";
        public Date expirationDate = null;
        public String cvv = "";
        public String postalCode = "";
        public String swipeData = "";
        public String creditCardToken = "";
        public Integer creditCardId;
        public String transactionId = "";

        public double ticketTotal;
        public double paymentAmount;
        public boolean isRefund = false;
        public Boolean paymentsSplited;
        public Integer paymentsSplitNumber;
        public Integer creditCardProviderId;
    }

    public static class CreditCardPaymentResponse {
        public CreditCardPaymentType type;
        public Double amount;
        public Integer creditCardProviderId;
        public String transactionData;
    }
}
