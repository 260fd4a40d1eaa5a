/*
 * Loads one payment log entry by id and delivers it to a TaskWithResultCompletionListener. The
 * "data" field of the reply is read as a string and mapped onto ResponseData by JsonParser. On
 * error, the listener gets the exception's localized message and a null result.
 */
package com.velmeren.Syncronization.Specific.CreditCards;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetPaymentLogTask extends AuthenticatedJsonTask {
    private final TaskWithResultCompletionListener<ResponseData> mListener;

    /**
     * Public, unlike the other tasks' resource constants, so other code can refer to this path.
     */
    public static final String URL = "pos/payment/log";

    public GetPaymentLogTask(String id, TaskWithResultCompletionListener<ResponseData> listener) {
        super(1, URL, prepareParams(id));
        this.mListener = listener;
    }

    private static Map<String, Object> prepareParams(String id) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);

        return params;
    }

    @Override
    protected void onReceivedValidJson(JSONObject data) {
        // optString returns "" when "data" is missing, and that empty string goes to JsonParser.
        // The same happens when "data" holds an object, because optString then gives its JSON
        // text, which the parser reads.
        ResponseData response = JsonParser.fromJson(data.optString("data"), ResponseData.class);
        if (mListener != null) {
            // Success is reported with whatever the parser returned, with no check for a null
            // result.
            mListener.onCompleted(this, true, null, response);
        }
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        if (mListener != null) {
            // This task uses getLocalizedMessage, while the sibling tasks pass getMessage.
            mListener.onCompleted(this, false, error.getLocalizedMessage(), null);
        }
    }

    /**
     * The payment log record as returned by the server: provider, amount, type and status ids, raw
     * transaction data and a message.
     */
    public static class ResponseData {
        public String id;
        public int paymentMethodId;
        public int providerId;
        public double amount;
        public int typeId;
        public int statusId;
        public String transactionData;
        public String message;

        public ResponseData(
                String id,
                int paymentMethodId,
                int providerId,
                double amount,
                int typeId,
                int statusId,
                String transactionData,
                String message
        ) {
            this.id = id;
            this.paymentMethodId = paymentMethodId;
            this.providerId = providerId;
            this.amount = amount;
            this.typeId = typeId;
            this.statusId = statusId;
            this.transactionData = transactionData;
            this.message = message;
        }
    }
}
