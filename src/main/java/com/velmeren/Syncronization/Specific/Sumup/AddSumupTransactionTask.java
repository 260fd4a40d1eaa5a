/*
 * Records a loyalty transaction for a customer and order on the server and returns the id of the
 * created transaction. All five values go into the request parameters at construction, nulls
 * included, since a HashMap accepts null values. The reply must carry a "data" object that parses
 * into Response; otherwise a failure with a fixed message is reported. Results reach the listener
 * only while stop() has not cleared it.
 */
package com.velmeren.Syncronization.Specific.Sumup;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddSumupTransactionTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/loyalty/sumup/transaction";
    private static Map<String, Object> prepareParams(Integer customerId,
                                                     String cellphone,
                                                     Long orderMobileId,
                                                     Integer points,
                                                     List<String> rewardIds) {
        Map<String, Object> paramsMap = new HashMap<>();

        paramsMap.put("customerId", customerId);
        paramsMap.put("cellphone", cellphone);
        paramsMap.put("orderMobileId", orderMobileId);
        paramsMap.put("points", points);
        paramsMap.put("rewardIds", rewardIds);

        return paramsMap;
    }

    private TaskWithResultCompletionListener<Response> mListener;

    public static class Response {
        public String id;
    }

    public AddSumupTransactionTask(Integer customerId,
                                   String cellphone,
                                   Long orderMobileId,
                                   Integer points,
                                   List<String> rewardIds,
                                   TaskWithResultCompletionListener<Response> listener) {
        super(1, mResourceUrl, prepareParams(customerId, cellphone, orderMobileId, points, rewardIds));

        mListener = listener;
    }

    @Override
    public void stop() {
        mListener = null;
        super.stop();
    }

    @Override
    protected void onError(final Exception e) {
        // Unlike the other tasks here, this does not call super.onError. The failure goes straight
        // to the listener with the exception's message, which may be null.
        notifyCompletionListener(false, e.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject jsonResponse) {
        JSONObject data = jsonResponse.optJSONObject("data");

        // optJSONObject returns null when "data" is missing or is not an object, so that case is
        // reported as a failure instead of throwing.
        if (data == null) {
            notifyCompletionListener(false, "No data node in response", null);
        } else {
            Response response = JsonParser.fromJson(data.toString(), Response.class);

            // A null parse result is treated as a failure, so the listener never gets success with
            // a null response.
            if (response == null) {
                notifyCompletionListener(false, "Empty response received", null);
            } else {
                notifyCompletionListener(true, null, response);
            }
        }
    }

    private void notifyCompletionListener(boolean success, String errorMessage, Response response) {
        // The local copy keeps a stop() that clears the field between the check and the call from
        // causing a NullPointerException.
        TaskWithResultCompletionListener<Response> listener = mListener;
        if (listener != null) {
            listener.onCompleted(this, success, errorMessage, response);
        }
    }
}
