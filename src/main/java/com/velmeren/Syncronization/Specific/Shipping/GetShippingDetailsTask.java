/*
 * Fetches shipping details for one order and reports them through a listener interface that,
 * unlike the task-based listeners, receives no task reference. The order id is stored at
 * construction and only added to the request parameters in performHttpRequest. The response's
 * "data" object is parsed into ShippingDetails. Both outcomes pass through
 * notifyCompletionListeners, which skips delivery when no listener is set.
 */
package com.velmeren.Syncronization.Specific.Shipping;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

public class GetShippingDetailsTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "order/shipping";
    private int mOrderId;

    public interface GetShippingStatusCompletionListener {
        void onGetShippingStatusCompleted(boolean success, String errorMessage, ShippingDetails data);
    }

    private GetShippingStatusCompletionListener mListener;

    public GetShippingDetailsTask( int orderId, GetShippingStatusCompletionListener listener) {
        super(0, mResourceUrl, null);
        setTimeOut(15000);
        mOrderId = orderId;
        mListener = listener;
    }

    @Override
    protected void performHttpRequest() {
        // The id is added before super is called so that it is part of the parameters when the
        // base request runs.
        getParams().put("id", mOrderId);
        super.performHttpRequest();
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        notifyCompletionListeners(false, e.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject response) {
        ShippingDetails data = JsonParser.fromJson(response.optJSONObject("data").toString(), ShippingDetails.class);
        notifyCompletionListeners(true, null, data);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage, ShippingDetails data) {
        GetShippingStatusCompletionListener listener = mListener;
        if (listener != null) {
            listener.onGetShippingStatusCompleted(success, errorMessage, data);
        }
    }
}
