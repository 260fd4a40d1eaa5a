/*
 * Requests the delivery fee for an order and passes the parsed fee info to a callback. The order
 * map is sent as a JSON request body built in getRequestBody, so the constructor passes no
 * parameters. The response's "data" object is parsed into DBOrder.DeliveryFeeInfo. A failed
 * request goes through the base onError first and then to the callback.
 */
package com.velmeren.Syncronization.Specific.Shipping;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Map;

import org.json.JSONObject;

public class GetDeliveryFeeTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/delivery/calculate/fee";

    private Callback<DBOrder.DeliveryFeeInfo> mCallback;
    private Map<String, Object> mOrderMap;

    public GetDeliveryFeeTask(Map<String, Object> orderMap, Callback<DBOrder.DeliveryFeeInfo> callback) {
        super(1, mResourceUrl, null);
        setTimeOut(15000);
        mOrderMap = orderMap;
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
        DBOrder.DeliveryFeeInfo data = JsonParser.fromJson(response.optJSONObject("data").toString(), DBOrder.DeliveryFeeInfo.class);
        mCallback.onSuccess(data);
    }
}
