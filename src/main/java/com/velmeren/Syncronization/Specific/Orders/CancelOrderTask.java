/*
 * Posts a cancellation for one order ID to "order/cancel" through the authenticated task base,
 * with a 30000 ms timeout. It reports success or failure to an optional listener.
 */
package com.velmeren.Syncronization.Specific.Orders;

import com.android.volley.Request;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CancelOrderTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "order/cancel";

    private TaskCompletionListener mListener;

    public CancelOrderTask(int orderId, TaskCompletionListener listener) {
        super(Request.Method.POST, mResourceUrl, prepareParams(orderId));
        setTimeOut(30000);
        mListener = listener;
    }

    /**
     * Constructs request params
     * @param orderId - Order ID to cancel
     * @return Prepared params
     */
    private static Map<String, Object> prepareParams(int orderId) {
        Map<String, Object> params = new HashMap<>();
        // The request carries a list of orders, so the single ID is wrapped in a one-element list;
        // order 42 is sent as {"orders": [42]}.
        params.put("orders", Collections.singletonList(orderId));

        return params;
    }

    @Override
    protected void onError(Exception e) {
        // The base onError is not called here; the failure goes only to the listener, along with
        // the exception message.
        notifyCompletionListeners(this, false, e.getMessage());
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        // The response content is not read; any valid JSON means the cancel succeeded.
        notifyCompletionListeners(this, true, null);
    }

    private void notifyCompletionListeners(CancelOrderTask task, boolean success, String errorMessage) {
        if (mListener != null) {
            mListener.onCompleted(task, success, errorMessage);
        }
    }
}
