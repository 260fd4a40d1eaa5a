/*
 * Asks an authenticated endpoint for the next raincheck certificate number and passes the "data"
 * string of the reply to an optional listener.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

public class GetNextRaincheckCertificateNumberTask
        extends AuthenticatedJsonTask
{
    private static final String mResourceUrl = "pos/raincheck/generate";

    public interface GetNextRaincheckCertificateNumberCompletionListener {
        void onGetNextRaincheckCertificateNumberCompleted(boolean success, String errorDetails, String certificateNumber);
    }

    private GetNextRaincheckCertificateNumberCompletionListener mListener;
    private int mOrderId;

    public GetNextRaincheckCertificateNumberTask(GetNextRaincheckCertificateNumberCompletionListener listener)
    {
        super(0, mResourceUrl, null);

        mListener = listener;
    }

    @Override
    protected void performHttpRequest() {
        // Added to the parameters just before sending, so the request carries whatever mOrderId
        // holds at that moment.
        getParams().put("id", mOrderId);

        super.performHttpRequest();
    }

    /**
     * Base error handling runs first; the listener then gets false, the message and no number.
     */
    @Override
    protected void onError(Exception e) {
        super.onError(e);
        notifyCompletionListeners(false, e.getMessage(), null);
    }

    /**
     * optString returns an empty string when "data" is absent, so a successful callback can carry
     * an empty certificate number.
     */
    @Override
    protected void onReceivedValidJson(JSONObject json) {
        notifyCompletionListeners(true, null, json.optString("data"));
    }

    private void notifyCompletionListeners(boolean success, String errorDetails, String certificateNumber) {
        if(mListener != null) {
            mListener.onGetNextRaincheckCertificateNumberCompleted(success, errorDetails, certificateNumber);
        }
    }
}
