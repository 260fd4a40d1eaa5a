/*
 * Posts a void request for one check-in id and reports success, or the failure message, to one
 * optional listener; the response body is not read.
 */
package com.velmeren.Syncronization.Specific.TeeSheet;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

public class VoidCheckInTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "teesheet/checkin/void";
    private VoidCheckInRequest mRequest;
    private VoidCheckInCompletionListener mListener;

    public VoidCheckInTask(VoidCheckInRequest request, VoidCheckInCompletionListener listener) {
        // No parameter map is given; getRequestBody supplies mRequest serialized by JsonParser.
        super(1, mResourceUrl, null);
        mRequest = request;
        mListener = listener;
    }

    @Override
    protected String getRequestBody() {
        return JsonParser.toJson(mRequest);
    }

    /**
     * Base error handling runs first, then the listener gets false and the exception message,
     * which may be null.
     */
    @Override
    protected void onError(Exception error) {
        super.onError(error);
        notifyCompletionListeners(false, error.getMessage());
    }

    @Override
    protected void onReceivedValidJson(JSONObject data) {
        notifyCompletionListeners(true, null);
    }

    /**
     * Skips notification when no listener was given.
     */
    private void notifyCompletionListeners(boolean success, String message) {
        if (mListener != null) {
            mListener.onVoidCheckInCompleted(success, message);
        }
    }

    public interface VoidCheckInCompletionListener {
        void onVoidCheckInCompleted(boolean success, String errorMessage);
    }

    public static class VoidCheckInRequest {
        public int checkinId;
    }
}
