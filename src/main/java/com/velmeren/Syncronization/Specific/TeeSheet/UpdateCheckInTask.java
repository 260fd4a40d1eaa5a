/*
 * Posts fee updates for the tee times of a check-in and tells one optional listener whether the
 * call succeeded, with the error message on failure.
 */
package com.velmeren.Syncronization.Specific.TeeSheet;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;

import org.json.JSONObject;

public class UpdateCheckInTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "teesheet/checkin/update";
    private UpdateCheckInRequest mRequest;
    private UpdateCheckInCompletionListener mListener;

    public UpdateCheckInTask(UpdateCheckInRequest request, UpdateCheckInCompletionListener listener) {
        // The parameter map is null; the body is mRequest serialized by JsonParser in
        // getRequestBody.
        super(1, mResourceUrl, null);
        mRequest = request;
        mListener = listener;
    }

    @Override
    protected String getRequestBody() {
        return JsonParser.toJson(mRequest);
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        notifyCompletionListeners(false, error.getMessage());
    }

    /**
     * Reports success without reading the response; the base handler is not called.
     */
    @Override
    protected void onReceivedValidJson(JSONObject data) {
        notifyCompletionListeners(true, null);
    }

    private void notifyCompletionListeners(boolean success, String message) {
        if (mListener != null) {
            mListener.onUpdateCheckInCompleted(success, message);
        }
    }

    public interface UpdateCheckInCompletionListener {
        void onUpdateCheckInCompleted(boolean success, String errorMessage);
    }

    /**
     * Holds new green and cart fees for one tee time; the fees are primitive doubles, so any fee
     * left unset is 0.
     */
    public static class UpdateCheckInEntry {
        public int teeTimeId;
        public double greenFee;
        public double cartFee;
    }

    /**
     * customers stays null until the caller assigns a list.
     */
    public static class UpdateCheckInRequest {
        public ArrayList<UpdateCheckInEntry> customers;
    }
}
