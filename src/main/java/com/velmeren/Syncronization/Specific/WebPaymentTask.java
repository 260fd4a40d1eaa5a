/*
 * Sends a payment or refund for one of several web payment types to "pos/payment/process" and
 * reports the outcome to a listener. The constructor builds all request params up front from the
 * type code, customer, payment method, amount and flags. On success the response "data" node is
 * turned into a WebPaymentResponse tagged with the request's type; on error the base handling runs
 * first. Every outcome logs the server response before the listener is notified.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebPaymentTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/payment/process";
    public static String NODE_AMOUNT = "amount";
    public static String NODE_TRANSACTION_DATA = "transactionData";
    public static String NODE_DATA = "data";

    private WebPaymentCompletionListener mListener;
    private WebPaymentType mType;

    public enum WebPaymentType {
        GiftCard(1),
        HouseAccount(2),
        RewardPoints(3),
        StoreCredit(4),
        Givex(5),
        Valutec(6),
        SynergyRewardPoints(7),
        SynergyGiftCard(8),
        CreditLoan(9),
        SVS(10),
        Membership(11),
        Check(12);

        private int mValue;

        WebPaymentType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Linear search over all types; a value with no type, such as 13, returns null.
         */
        public static WebPaymentType typeWithValue(int value) {
            for (WebPaymentType type: WebPaymentType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public WebPaymentTask(WebPaymentType type,
                   Integer customerId,
                   Integer customPaymentMethodId,
                   double amount,
                   boolean forRefund,
                   boolean allowPartial,
                   Map<String, Object> additionalParams,
                   WebPaymentCompletionListener listener) {

        // Params must be ready before the superclass is built, so they come from a static helper;
        // a null type throws here because its code is read.
        super(1, mResourceUrl, prepareParams(type, customerId, customPaymentMethodId, amount, forRefund, allowPartial, additionalParams));

        mType = type;
        mListener = listener;
    }

    private static Map<String, Object> prepareParams(WebPaymentType type,
                                                     Integer customerId,
                                                     Integer customPaymentMethodId,
                                                     double amount,
                                                     boolean forRefund,
                                                     boolean allowPartial,
                                                     Map<String, Object> additionalParams) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type.getValue());
        params.put("customerId", customerId);
        params.put("customPaymentMethodId", customPaymentMethodId);
        // The amount is always sent as positive, with the refund flag giving the direction; -25.00
        // as a refund sends 25.0 with isRefund true.
        params.put("amount", Math.abs(amount));
        params.put("isRefund", forRefund);
        params.put("allowPartial", allowPartial);
        // Additional params are nested under one "params" key rather than merged into the top
        // level.
        params.put("params", additionalParams);
        return params;
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        notifyCompletionListeners(false, error.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject response) {
        WebPaymentResponse data = new WebPaymentResponse();
        JSONObject node = response.optJSONObject(NODE_DATA);
        data.type = mType;

        // With no data node the response is still a success with amount 0.0 and null
        // transactionData. If the node exists without an amount key, optDouble gives NaN and a
        // missing transactionData gives an empty string.
        if (node != null) {
            data.amount = node.optDouble(NODE_AMOUNT);
            data.transactionData = node.optString(NODE_TRANSACTION_DATA);
        }

        notifyCompletionListeners(true, null, data);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage, WebPaymentResponse response) {
        // The server response is logged on both success and error, even after stop() has cleared
        // the listener.
        logServerResponse();
        if (mListener != null) {
            mListener.onWebPaymentCompleted(this, success, errorMessage, response);
        }
    }

    public class WebPaymentResponse {
        public WebPaymentType type;
        public double amount;
        public String transactionData;
    }

    public interface WebPaymentCompletionListener {
        void onWebPaymentCompleted(WebPaymentTask task, boolean success, String errorMessage, WebPaymentResponse response);
    }

    @Override
    public String toString() {
        // mType is never null here, since the constructor fails on a null type.
        return String.format("Web payment task [%s] %s", mType.name(), super.toString());
    }
}
