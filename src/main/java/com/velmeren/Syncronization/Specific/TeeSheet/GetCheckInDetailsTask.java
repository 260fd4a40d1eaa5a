/*
 * Posts a check-in details request for one check-in id and reports the parsed TeeSheetCheckIn, or
 * the error message, to a single optional listener.
 */
package com.velmeren.Syncronization.Specific.TeeSheet;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

public class GetCheckInDetailsTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "teesheet/checkin/details";
    private CheckInDetailsRequest mRequest;
    private GetCheckInDetailsCompletionListener mListener;

    public GetCheckInDetailsTask(CheckInDetailsRequest request, GetCheckInDetailsCompletionListener listener) {
        // No parameter map is given; the body comes from getRequestBody, which serializes mRequest
        // with JsonParser.
        super(1, mResourceUrl, null);
        mRequest = request;
        mListener = listener;
    }

    @Override
    protected String getRequestBody() {
        return JsonParser.toJson(mRequest);
    }

    /**
     * Runs the base error handling first, then reports failure with the exception's message, which
     * may be null, and no check-in.
     */
    @Override
    protected void onError(Exception error) {
        super.onError(error);
        notifyCompletionListeners(false, error.getMessage(), null);
    }

    /**
     * The base handler is not called. The "data" object is read with optJSONObject, so a missing
     * key yields null before it is parsed into a TeeSheetCheckIn.
     */
    @Override
    protected void onReceivedValidJson(JSONObject data) {
        notifyCompletionListeners(true, null, JsonParser.fromJson(data.optJSONObject("data"), TeeSheetCheckIn.class));
    }

    private void notifyCompletionListeners(boolean success, String message, TeeSheetCheckIn checkIn) {
        if (mListener != null) {
            mListener.onGetCheckInDetailsCompleted(success, message, checkIn);
        }
    }

    public interface GetCheckInDetailsCompletionListener {
        void onGetCheckInDetailsCompleted(boolean success, String errorMessage, TeeSheetCheckIn checkIn);
    }

    public static class CheckInDetailsRequest {
        public int checkinId;
    }
}
