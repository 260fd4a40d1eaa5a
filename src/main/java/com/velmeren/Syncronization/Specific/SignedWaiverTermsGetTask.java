/*
 * Posts lists of customer ids and waiver term ids to the signed waiver terms resource and hands
 * the caller a map from an integer key to the waiver terms that were signed, each with its signing
 * date. The constructor builds the request parameters. The base task then calls either onError or
 * onReceivedValidJson, and both end in notifyCompletionListener, which reports success, an error
 * text and the parsed map.
 */
package com.velmeren.Syncronization.Specific;

import com.google.gson.reflect.TypeToken;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SignedWaiverTermsGetTask extends AuthenticatedJsonTask {

    private static final String resourceUrl = "customer/signedWaiverTerms";

    /**
     * May be null, in which case notifyCompletionListener drops every outcome without a callback.
     */
    private final TaskWithResultCompletionListener<Map<Integer, List<WaiverTerm>>> listener;

    public static class WaiverTerm {
        public int waiverTermId;
        public Date signedDate;
    }

    public SignedWaiverTermsGetTask(List<Integer> customerIds, List<Integer> waiverTermIds,
                                    TaskWithResultCompletionListener<Map<Integer, List<WaiverTerm>>> listener) {
        super(1, resourceUrl, prepareParams(customerIds, waiverTermIds));
        this.listener = listener;
    }

    private static Map<String, Object> prepareParams(List<Integer> customerIds, List<Integer> waiverTermIds) {
        Map<String, Object> params = new HashMap<>();
        params.put("customerIds", customerIds);
        params.put("waiverTermIds", waiverTermIds);
        return params;
    }

    @Override
    protected void onError(Exception exception) {
        super.onError(exception);
        notifyCompletionListener(false, exception.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        // A response without a data object counts as a failure with the localized no-data message,
        // and the base handling is skipped for it.
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            notifyCompletionListener(false, LocalizationManager.getString(R.string.error_no_data), null);
            return;
        }

        super.onReceivedValidJson(json);

        // The anonymous TypeToken subclass keeps the full generic type at runtime, which a plain
        // class literal would lose to erasure, so the parser can build integer keys and WaiverTerm
        // lists.
        Type onSyncResultType = new TypeToken<Map<Integer, List<WaiverTerm>>>() {}.getType();
        Map<Integer, List<WaiverTerm>> result = JsonParser.fromJson(
                data.toString(), onSyncResultType);
        notifyCompletionListener(true, null, result);
    }

    private void notifyCompletionListener(boolean success, String error, Map<Integer, List<WaiverTerm>> result) {
        if (listener != null) {
            listener.onCompleted(this, success, error, result);
        }
    }
}
