/*
 * Sends promotion ids to the server for validation and hands back one result per promotion, parsed
 * from the response's "data" array. The constructor fixes the parameters and the listener. Success
 * or failure then reaches the listener through notifyCompletionListeners, which does nothing once
 * stop() has cleared it. A transport error and a missing or non-array "data" node both end as a
 * failure with the exception's message and a null list.
 */
package com.velmeren.Syncronization.Specific.Promotions;

import com.google.gson.reflect.TypeToken;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidatePromotionTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/promotion/validate";
    private static Map<String, Object> prepareParams(List<Integer> promotionIds) {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("promotionIds", promotionIds);
        return paramsMap;
    }

    private TaskWithResultCompletionListener<List<PromotionValidationResult>> mListener;

    public ValidatePromotionTask(List<Integer> promotionIds,
                                 TaskWithResultCompletionListener<List<PromotionValidationResult>> listener) {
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
        notifyCompletionListeners(false, e.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject response) {
        try {
            JSONArray data = response.getJSONArray("data");
            // The anonymous TypeToken subclass keeps the generic element type, which a plain
            // ArrayList.class would lose to erasure, so each array element is built as a
            // PromotionValidationResult.
            Type collectionType = new TypeToken<ArrayList<PromotionValidationResult>>() {}.getType();
            List<PromotionValidationResult> validationResults = JsonParser.fromJson(data.toString(), collectionType);
            notifyCompletionListeners(true, null, validationResults);
        } catch (JSONException e) {
            LogManager.log(e);
            notifyCompletionListeners(false, e.getMessage(), null);
        }
    }

    private void notifyCompletionListeners(boolean success, String errorMessage, List<PromotionValidationResult> results) {
        TaskWithResultCompletionListener<List<PromotionValidationResult>> listener = mListener;
        if (listener != null) {
            listener.onCompleted(this, success, errorMessage, results);
        }
    }

    public static class PromotionValidationResult {
        public Integer promotionId;
        public boolean isValid;
        public String discountCode;
    }
}
