/*
 * Parses the answer body into a JSONObject and passes it through a validity check to
 * onReceivedValidJson, which by default reports the task finished. A body that is null, empty or
 * only whitespace fails the task unless allowEmptyResponse is overridden to return true, in which
 * case an empty object is used instead. Unparsable text fails the task with the JSON error as its
 * cause.
 */
package com.velmeren.isskit.Webservice;

import android.text.TextUtils;

import com.velmeren.isskit.Helpers.ICException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web task that sends its parameters as JSON and reads a JSON object as the answer.
 */
public class JsonTask extends WebTask {

    public JsonTask(int method, Map<String, Object> params) {
        // With no resource, the request goes to the base URL alone.
        this(method, null, params);
    }

    public JsonTask(int method, String resource, Map<String, Object> params) {
        super(method, resource, params);
    }

    public String getResponseJsonString() {
        return getResponseString();
    }

    /**
     * Whether an empty answer counts as an empty JSON object rather than an error.
     */
    protected boolean allowEmptyResponse() {
        return false;
    }

    @Override
    protected void onResponseReceived(String response) {
        JSONObject json;
        // TextUtils.isEmpty covers null, and the trim check catches a body made only of spaces or
        // newlines.
        if (TextUtils.isEmpty(response) || response.trim().isEmpty()) {
            if (!allowEmptyResponse()) {
                onError(new ICException("Empty response from the server"));
                return;
            }
            json = new JSONObject();
        } else {
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                onError(new ICException("Invalid response from the server", e));
                return;
            }
        }

        if (isReceivedResponseValid(json)) {
            onReceivedValidJson(json);
        }
    }

    /**
     * A false answer ends the task here; an override that rejects the answer reports why.
     */
    protected boolean isReceivedResponseValid(JSONObject response) {
        return response != null;
    }

    /**
     * An override reads what it needs from the object, then calls this or one of the notify
     * methods, or the task stays IN_PROGRESS.
     */
    protected void onReceivedValidJson(JSONObject json) {
        notifyListenerOfFinish();
    }
}
