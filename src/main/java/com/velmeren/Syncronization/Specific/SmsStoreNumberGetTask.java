/*
 * Asks the server, through the generic function resource, for the SMS phone number of the current
 * company and returns it as a string to the listener. prepareParams wraps the company id in a JSON
 * string under Data, next to the function name and method the server should run. The response's
 * data.number becomes the result.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsStoreNumberGetTask extends AuthenticatedJsonTask {

    private static final String resourceUrl = "common/azurefunction";

    private final TaskWithResultCompletionListener<String> listener;

    public SmsStoreNumberGetTask(TaskWithResultCompletionListener<String> listener) {
        super(1, resourceUrl, prepareParams());
        this.listener = listener;
    }

    private static Map<String, Object> prepareParams() {
        JSONObject data = new JSONObject();
        try {
            // The company id is sent as a string, for example 42 becomes "42". It is read once,
            // when the task is built, so a company change afterwards does not reach this request.
            data.put("CompanyId", String.valueOf(UserSession.getInstance().getCurrentCompanyId()));
        } catch (JSONException e) {
            // If the put fails, the stack trace is printed and the request still goes out, with
            // Data lacking CompanyId.
            e.printStackTrace();
        }

        Map<String, Object> params = new HashMap<>();
        params.put("Function", "TwilioPhone");
        params.put("Method", "GET");
        params.put("Data", data.toString());
        return params;
    }

    @Override
    protected void onError(Exception exception) {
        super.onError(exception);
        notifyCompletionListener(false, exception.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            notifyCompletionListener(false, LocalizationManager.getString(R.string.error_no_data), null);
            return;
        }

        super.onReceivedValidJson(json);
        // optString never returns null, so a reply whose data object lacks number still reports
        // success.
        notifyCompletionListener(true, null, data.optString("number"));
    }

    private void notifyCompletionListener(boolean success, String error, String result) {
        if (listener != null) {
            listener.onCompleted(this, success, error, result);
        }
    }
}
