/*
 * The status and code are reset on every outcome. A parsed success marks Success, a transport
 * error maps its HTTP status, and a 2xx body whose isSuccess is false becomes a ValidationError
 * reported through onError. Both values describe only the latest answer.
 */
package com.velmeren.isskit.Webservice;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.velmeren.isskit.Helpers.ICException;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON task that reads the back office's answer rules. An answer is an error when its HTTP
 * status is not 2xx or its body says "isSuccess": false; the error's text is the body's
 * "message" (else its "errors" joined, else the status), its "code" is kept as the response code,
 * and the HTTP status gives the response status.
 */
public class ICJsonTask extends JsonTask {
    public enum ResponseStatus {
        Success, ValidationError, Unauthorized, NotFound, ServerError, ConnectionError, Unknown
    }

    private ResponseStatus mResponseStatus = ResponseStatus.Unknown;
    private int mResponseCode = 0;

    public ICJsonTask(int method, String resource, Map<String, Object> params) {
        super(method, resource, params);
    }

    public ResponseStatus getResponseStatus() {
        return mResponseStatus;
    }

    /**
     * The "code" of the last error answer, 0 when it named none.
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    private static ResponseStatus statusForHttpCode(int httpCode) {
        // For example, 422 gives ValidationError, 403 Unauthorized and 503 ServerError, while 302
        // or 418 fall through to Unknown.
        if (httpCode >= 200 && httpCode < 300) {
            return ResponseStatus.Success;
        } else if (httpCode == 400 || httpCode == 409 || httpCode == 422) {
            return ResponseStatus.ValidationError;
        } else if (httpCode == 401 || httpCode == 403) {
            return ResponseStatus.Unauthorized;
        } else if (httpCode == 404) {
            return ResponseStatus.NotFound;
        } else if (httpCode >= 500) {
            return ResponseStatus.ServerError;
        }
        return ResponseStatus.Unknown;
    }

    /**
     * The message of an error answer; null when it has none.
     */
    private static String getErrorMessage(JSONObject answer) {
        // The default is null, so a missing key can be told apart from an empty one; both skip to
        // the errors array.
        String message = answer.optString("message", null);
        if (!TextUtils.isEmpty(message)) {
            return message;
        }
        JSONArray errors = answer.optJSONArray("errors");
        if (errors == null || errors.length() == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < errors.length(); i++) {
            Object error = errors.opt(i);
            // Object entries give their "message", or else their JSON text; other entries go
            // through String.valueOf. For example, ["a", {"message":"b"}] joins to a, a newline,
            // then b.
            String text = error instanceof JSONObject ? ((JSONObject) error).optString("message", error.toString()) : String.valueOf(error);
            builder.append(builder.length() > 0 ? "\n" : "").append(text);
        }
        return builder.toString();
    }

    @Override
    protected void onResponseReceived(String response) {
        // Reset before the base handling runs, so a success after an earlier error does not keep
        // that error's status or code.
        mResponseStatus = ResponseStatus.Success;
        mResponseCode = 0;
        super.onResponseReceived(response);
    }

    @Override
    protected Exception createError(VolleyError error) {
        mResponseCode = 0;
        // No network response means the request never got an HTTP answer, for example on a timeout
        // or with no connection, so the base error is kept.
        if (error.networkResponse == null) {
            mResponseStatus = ResponseStatus.ConnectionError;
            return super.createError(error);
        }
        int httpCode = error.networkResponse.statusCode;
        mResponseStatus = statusForHttpCode(httpCode);
        String message = null;
        String text = getResponseText(error);
        setResponseString(text);
        if (!TextUtils.isEmpty(text)) {
            try {
                JSONObject answer = new JSONObject(text);
                // A missing or non-numeric code leaves 0.
                mResponseCode = answer.optInt("code", 0);
                message = getErrorMessage(answer);
            } catch (JSONException e) {
                // a body that is not JSON carries no message
            }
        }
        // Falls back to the status when the body has no message or is not JSON; for example,
        // "Server error 500".
        return new ICException(message != null ? message : String.format("Server error %d", httpCode));
    }

    @Override
    protected boolean isReceivedResponseValid(JSONObject response) {
        if (!super.isReceivedResponseValid(response)) {
            return false;
        }
        // Only an explicit false fails: a missing key passes, and optBoolean also reads the string
        // "false" as false.
        if (response.has("isSuccess") && !response.optBoolean("isSuccess")) {
            mResponseStatus = ResponseStatus.ValidationError;
            mResponseCode = response.optInt("code", 0);
            String message = getErrorMessage(response);
            // The error is reported through onError here, and returning false marks the answer as
            // invalid.
            onError(new ICException(message != null ? message : "The server could not process the request"));
            return false;
        }
        return true;
    }
}
