/*
 * Sends a membership ID as a GET parameter to "pos/membership/check" through the authenticated
 * task base. It reports the outcome to one optional listener: success on any valid JSON response,
 * or failure with the exception message on error.
 */
package com.velmeren.Syncronization.Specific.Membership;

import com.android.volley.Request;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CheckMembershipIdTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/membership/check";

    /**
     * May be null; the outcome is then not passed on.
     */
    private TaskCompletionListener mListener;

    public CheckMembershipIdTask(String membershipId, TaskCompletionListener listener) {
        super(Request.Method.GET, mResourceUrl, prepareParams(membershipId));
        mListener = listener;
    }

    private static Map<String, Object> prepareParams(String membershipId) {
        Map<String, Object> params = new HashMap<>();
        params.put("membershipId", membershipId);

        return params;
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        notifyCompletionListeners(false, e.getMessage());
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        // The response body is not read, so receiving valid JSON alone counts as success.
        notifyCompletionListeners(true, null);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage) {
        if (mListener != null) {
            mListener.onCompleted(this, success, errorMessage);
        }
    }
}
