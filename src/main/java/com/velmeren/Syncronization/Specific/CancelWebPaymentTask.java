/*
 * Sends a cancel or refund request for a web payment to pos/payment/cancel and reports the outcome
 * to an optional listener. The listener receives the original DBPayment and a parsed
 * CancelWebPaymentResponse. Both the success path and the error path go through
 * notifyCompletionListeners, which logs the server response first.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBPayment;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CancelWebPaymentTask extends AuthenticatedJsonTask {

    public interface CancelWebPaymentCompletionListener {
        void onCancelWebPaymentCompleted(boolean success, String errorMessage, DBPayment payment, CancelWebPaymentResponse response);
    }

    /**
     * A non-static inner class, so only a task instance can create it. type is copied from the
     * task; amount and transactionData come from the response's data node.
     */
    public class CancelWebPaymentResponse {
        public WebPaymentTask.WebPaymentType type;
        public String transactionData;
        public double amount;
    }

    private static final String mResourceUrl = "pos/payment/cancel";

    private CancelWebPaymentCompletionListener mListener;
    private DBPayment mPayment;
    private WebPaymentTask.WebPaymentType mType;

    /**
     * The payment is not sent in the request; it is kept only to hand back to the listener.
     */
    public CancelWebPaymentTask(WebPaymentTask.WebPaymentType type, DBPayment payment, Integer customerId, double amount, boolean isRefund, Map<String, Object> params, CancelWebPaymentCompletionListener listener) {
        super(1, mResourceUrl, prepareParams(type, customerId, amount, isRefund, params));
        mType = type;
        mPayment = payment;
        mListener = listener;
    }

    private static Map<String, Object> prepareParams(WebPaymentTask.WebPaymentType type, Integer customerId, double amount, boolean isRefund, Map<String, Object> params) {
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("type", type.getValue());
        requestParams.put("customerId", customerId);
        // The amount is always sent as a positive value (-25.5 becomes 25.5), and isRefund carries
        // the direction.
        requestParams.put("amount", Math.abs(amount));
        requestParams.put("isRefund", isRefund);
        // The caller's extra parameters are nested under their own "params" key instead of being
        // merged into the top level.
        requestParams.put("params", params);

        return requestParams;
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        notifyCompletionListeners(false, e.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject content) {
        CancelWebPaymentResponse response = new CancelWebPaymentResponse();
        JSONObject data = content.optJSONObject(WebPaymentTask.NODE_DATA);
        response.type = mType;
        // A missing data node is still reported as success, with amount 0.0 and null transaction
        // data.
        if (data != null) {
            // With org.json, optDouble returns NaN and optString returns an empty string when the
            // key is absent.
            response.amount = data.optDouble(WebPaymentTask.NODE_AMOUNT);
            response.transactionData = data.optString(WebPaymentTask.NODE_TRANSACTION_DATA);
        }
        notifyCompletionListeners(true, null, response);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage, CancelWebPaymentResponse response) {
        // The server response is logged on both success and failure, before the listener runs.
        logServerResponse();
        if (mListener != null) {
            mListener.onCancelWebPaymentCompleted(success, errorMessage, mPayment, response);
        }
    }

    @Override
    public String toString() {
        // Reads the type's name, so mType must not be null when the task is printed or logged.
        return String.format("Cancel payment task [%s] %s", this.mType.name(), super.toString());
    }
}
