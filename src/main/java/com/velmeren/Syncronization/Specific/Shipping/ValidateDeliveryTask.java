/*
 * Checks whether delivery is possible for an order and returns the time and fee the server sends
 * back. The order is turned into a map once, in the constructor, and getRequestBody serializes
 * that map as the request body. The response's "data" object is parsed into
 * ValidateDeliveryResult, whose time and fee fields hold the result. Errors reach the callback
 * after the base onError.
 */
package com.velmeren.Syncronization.Specific.Shipping;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class ValidateDeliveryTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/delivery/validate";

    public static class ValidateDeliveryResult {
        public Date time;
        public DBOrder.DeliveryFeeInfo fee;
    }

    private Callback<ValidateDeliveryResult> mCallback;
    private Map<String, Object> mOrderMap;

    public ValidateDeliveryTask(DBOrder order, Callback<ValidateDeliveryResult> callback) {
        super(1, mResourceUrl, null);
        setTimeOut(15000);
        mOrderMap = order.toMapRepresentation();
        mCallback = callback;
    }

    @Override
    protected String getRequestBody() {
        return JsonParser.toJson(mOrderMap);
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        mCallback.onError(e);
    }

    @Override
    protected void onReceivedValidJson(JSONObject response) {
        ValidateDeliveryResult data = JsonParser.fromJson(response.optJSONObject("data").toString(), ValidateDeliveryResult.class);
        mCallback.onSuccess(data);
    }
}
