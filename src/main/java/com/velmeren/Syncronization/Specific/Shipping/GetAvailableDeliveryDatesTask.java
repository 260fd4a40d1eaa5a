/*
 * Asks the server which delivery dates and pickup times are available for an order and passes the
 * list to a callback. The order map given to the constructor is serialized as the request body in
 * getRequestBody rather than sent as parameters, which is why super receives null. The response's
 * "data" object is parsed into DeliveryDatesResponse, and only its dates list is handed on. Errors
 * go to callback.onError after the base handling.
 */
package com.velmeren.Syncronization.Specific.Shipping;

import android.text.format.DateUtils;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GetAvailableDeliveryDatesTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "v1/pos/delivery/calculate/time";

    /**
     * toString gives the localized pickup time and falls back to an empty string when formatting
     * returns null, so callers never get null from it.
     */
    public static class DeliveryTime {
        public Date pickupTime;
        public Date processingStartTime;
        public Date processingEndTime;
        @Override
        public String toString() {
            String res = LocalizationManager.formatDate(pickupTime, DateUtils.FORMAT_SHOW_TIME);
            return res == null ? "" : res;
        }
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DeliveryTime)) {
                return false;
            }
            // Equality uses only the pickup instant. Two slots that both pick up at the same
            // millisecond are equal even if their processing windows differ, so contains and
            // indexOf match on pickup time alone.
            return pickupTime.getTime() == ((DeliveryTime) o).pickupTime.getTime();
        }
    }

    public static class DeliveryDate {
        public Date date;
        public List<DeliveryTime> times = new ArrayList<>();

        @Override
        public String toString() {
            String res = LocalizationManager.formatDate(date, DateUtils.FORMAT_SHOW_DATE);
            return res == null ? "" : res;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DeliveryDate)) {
                return false;
            }
            // Dates match on the exact millisecond value, so two dates on the same day with
            // different times of day are not equal.
            return date.getTime() == ((DeliveryDate) o).date.getTime();
        }
    }

    public static class DeliveryDatesResponse {
        List<DeliveryDate> dates = new ArrayList<>();
    }

    private Callback<List<DeliveryDate>> mCallback;
    private Map<String, Object> mOrderMap;

    public GetAvailableDeliveryDatesTask(Map<String, Object> orderMap, Callback<List<DeliveryDate>> callback) {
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
        DeliveryDatesResponse data = JsonParser.fromJson(response.optJSONObject("data").toString(), DeliveryDatesResponse.class);
        mCallback.onSuccess(data.dates);
    }
}
