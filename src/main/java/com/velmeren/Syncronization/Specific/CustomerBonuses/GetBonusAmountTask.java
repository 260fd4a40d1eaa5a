/*
 * Requests one customer's bonus balances for one bonus type and passes the parsed reply to a
 * TaskWithResultCompletionListener. Both constructors end in the int-type one. It keeps the
 * customer ID and type, so a listener, which receives the task itself, can tell which request
 * finished. Replies and failures both route through notifyCompletionListener, and stop() detaches
 * the listener.
 */
package com.velmeren.Syncronization.Specific.CustomerBonuses;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.ICustomerWebTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetBonusAmountTask extends AuthenticatedJsonTask implements ICustomerWebTask {
    private static final String mResourceUrl = "v1/pos/bonus/balance";

    private final Integer mCustomerId;
    private final int mType;
    private TaskWithResultCompletionListener<Response> mCallback;

    @Override
    public Integer getCustomerId() {
        return mCustomerId;
    }

    public int getType() {
        return mType;
    }

    /**
     * JsonParser.fromJson fills this from the reply's "data" object, with one field per balance
     * kind.
     */
    public static class Response {
        public Double storeCredit;
        public Double rewards;
        public Double deposit;
    }

    public GetBonusAmountTask(Integer customerId, DBCustomer.BonusType type, TaskWithResultCompletionListener<Response> onCompleted) {
        // Converts the enum to its numeric ID; a null type throws NullPointerException before the
        // task is built.
        this(customerId, type.getId(), onCompleted);
    }

    public GetBonusAmountTask(Integer customerId, int type, TaskWithResultCompletionListener<Response> onCompleted) {
        super(0, mResourceUrl, prepareParams(customerId, type));
        mCallback = onCompleted;
        mCustomerId = customerId;
        mType = type;
    }

    private static Map<String, Object> prepareParams(Integer customerId, int type) {
        Map<String, Object> params = new HashMap<>();
        params.put("customerId", customerId);
        params.put("type", type);
        return params;
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        // Only the exception's message is forwarded, so the listener sees a String rather than the
        // Exception.
        notifyCompletionListener(false, error.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject response) {
        super.onReceivedValidJson(response);
        JSONObject dataObject = response.optJSONObject("data");
        // A valid reply with no "data" object counts as a failure with a localized no-data message
        // and a null Response.
        if (dataObject == null) {
            notifyCompletionListener(false, LocalizationManager.getString(R.string.error_no_data), null);
            return;
        }

        Response result = JsonParser.fromJson(dataObject.toString(), Response.class);
        notifyCompletionListener(true, null, result);
    }

    private void notifyCompletionListener(boolean success, String error, Response response) {
        // The field is read once into a local because stop() may set mCallback to null between the
        // check and the call.
        TaskWithResultCompletionListener<Response> callback = mCallback;
        if (callback != null) {
            callback.onCompleted(this, success, error, response);
        }
    }

    @Override
    public void stop() {
        super.stop();
        mCallback = null;
    }
}
