/*
 * Requests, from the server, the URL of a web payment page for a sale, refund, void or saved card
 * operation. The caller fills a RequestParams object, and prepareParams flattens it into the
 * request map. The company id in that map is taken from the current UserSession when the task is
 * built. A valid reply yields the "url" value from its "data" object, passed to one
 * CompletionListener with a null message.
 */
package com.velmeren.Syncronization.Specific.CreditCards;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.UserSession;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class implements API call to get webpayment fragment's URL address for the given request parameters
 */
public class GetWebPaymentFragmentUrlTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/payment/fragmenturl";

    private final CompletionListener mListener;

    /**
     * The name of the constant, such as "REFUND", is what gets sent, not the integer id.
     */
    public enum Operation {
        SALE(0),
        REFUND(1),
        VOID(2),
        SAVE(3);

        private final int id;

        Operation(int id) {
            this.id = id;
        }
    }

    /**
     * The boolean flags start as false and the amount may be null. Callers change the public
     * fields after construction to enable cards on file, the name field or a fixed amount.
     */
    public static class RequestParams {
        public String companyId;
        public Integer customerId;
        public Operation operation;
        public PaymentMethod.Type paymentMethod;
        public String referenceNumber;
        public boolean allowCardsOnFile;
        public boolean showNameField;
        public Double amount;

        public RequestParams(int customerId, Operation operation, String referenceNumber, PaymentMethod.Type paymentMethod) {
            // Delegates with a null amount, so requests built this way carry no "amount" key.
            this(customerId, operation, referenceNumber, paymentMethod, null);
        }
        public RequestParams(int customerId, Operation operation, String referenceNumber, PaymentMethod.Type paymentMethod, Double amount) {
            // Captured from the session when the parameters object is created.
            this.companyId = String.valueOf(UserSession.getInstance().getCurrentCompanyId());
            this.customerId = customerId;
            this.operation = operation;
            this.paymentMethod = paymentMethod;
            this.referenceNumber = referenceNumber;
            this.allowCardsOnFile = false;
            this.showNameField = false;
            this.amount = amount;
        }
    }

    public interface CompletionListener {
        void onCompleted(GetWebPaymentFragmentUrlTask task, boolean success, String message, String fragmentUrl);
    }

    /**
     * Creates new GetWebPaymentFragmentUrlTask, which requests the URL and returns it to the completion listener
     *
     * @param requestParams parameters to be sent to the web server
     * @param listener handler that receives the result
     */
    public GetWebPaymentFragmentUrlTask(RequestParams requestParams, CompletionListener listener) {
        super(1, mResourceUrl, prepareParams(requestParams));
        this.mListener = listener;
    }

    private static Map<String, Object> prepareParams(RequestParams params) {
        Map<String, Object> result = new HashMap<>();

        result.put("companyId", String.valueOf(UserSession.getInstance().getCurrentCompanyId()));
        // The ids are sent as strings, but paymentMethod is sent as its raw id value. customerId
        // must not be null here, or toString throws.
        result.put("customerId", params.customerId.toString());
        // operation must be set, or this call throws.
        result.put("operation", params.operation.toString());
        result.put("referenceNumber", params.referenceNumber);
        result.put("paymentMethod", params.paymentMethod.getId());
        result.put("allowCardsOnFile", params.allowCardsOnFile);
        result.put("showNameField", params.showNameField);

        // The amount key is included only when an amount was supplied, for example 25.0 for a
        // SALE.
        if (params.amount != null) {
            result.put("amount", params.amount);
        }

        return result;
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        notifyCompletionListeners(false, error.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject data) {
        JSONObject responseData = data.optJSONObject("data");
        // Always null on success; only the error path supplies a message.
        String message = null;
        String fragmentUrl = null;

        if(responseData != null) {
            // A missing "url" key gives "" rather than null, so a null URL means the reply had no
            // "data" object.
            fragmentUrl = responseData.optString("url");
        }

        notifyCompletionListeners(true, message, fragmentUrl);
    }

    private void notifyCompletionListeners(boolean success, String message, String fragmentUrl) {
        if (mListener != null) {
            mListener.onCompleted(this, success, message, fragmentUrl);
        }
    }
}
