/*
 * Asks the server to mark a list of promotions as used and reports only whether that worked. The
 * ids go into the request parameters at construction. The response body is ignored, so any valid
 * JSON counts as success, while an error passes its message on. After stop() drops the listener,
 * no result is delivered.
 */
package com.velmeren.Syncronization.Specific.Promotions;

import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UsePromotionTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/promotion/use";
    private static Map<String, Object> prepareParams(List<Integer> promotionIds) {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("promotionIds", promotionIds);
        return paramsMap;
    }

    private TaskCompletionListener mListener;

    public UsePromotionTask(List<Integer> promotionIds, TaskCompletionListener listener) {
        super(1, mResourceUrl, prepareParams(promotionIds));
        mListener = listener;
    }

    @Override
    public void stop() {
        mListener = null;
        super.stop();
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        notifyCompletionListeners(false, e.getMessage());
    }

    @Override
    protected void onReceivedValidJson(JSONObject jsonResponse) {
        notifyCompletionListeners(true, null);
    }

    private void notifyCompletionListeners(boolean success, String responseString) {
        // The field is read once so that a stop() clearing it between the null check and the call
        // cannot cause a NullPointerException.
        TaskCompletionListener listener = mListener;
        if (listener != null) {
            listener.onCompleted(this, success, responseString);
        }
    }
}
