/*
 * Wraps one authenticated JSON request that sends an origin and a destination address and yields a
 * Response with the distance in meters and the duration in seconds. The constructor builds the
 * params once. onReceivedValidJson reads both values from the answer's data object, and onError
 * forwards the failure, both to the callback given at construction.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the back office for the driving distance and time between two addresses.
 */
public class DistanceMatrixTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/delivery/distance";

    public static class Response {
        private final Integer mDistanceMeters;
        /**
         * Either value can be null when the answer lacks it, so callers must check before
         * unboxing.
         */
        private final Integer mDurationSeconds;

        Response(Integer distanceMeters, Integer durationSeconds) {
            mDistanceMeters = distanceMeters;
            mDurationSeconds = durationSeconds;
        }

        public Integer getDistanceMeters() {
            return mDistanceMeters;
        }

        public Integer getDurationSeconds() {
            return mDurationSeconds;
        }
    }

    private final Callback<Response> mCallback;

    public DistanceMatrixTask(String originAddress, String destinationAddress, Callback<Response> callback) {
        super(1, mResourceUrl, createParams(originAddress, destinationAddress));
        mCallback = callback;
    }

    private static Map<String, Object> createParams(String originAddress, String destinationAddress) {
        Map<String, Object> params = new HashMap<>();
        params.put("origin", originAddress);
        params.put("destination", destinationAddress);
        return params;
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        mCallback.onError(e);
    }

    @Override
    protected void onReceivedValidJson(JSONObject response) {
        // A route that can't be found has no distance and no duration.
        JSONObject data = response.optJSONObject("data");
        // has and isNull are checked before optInt because optInt alone would turn a missing or
        // JSON-null value into 0, which reads like a real zero-length route. For example,
        // {"distanceMeters": null} gives null and {"distanceMeters": 1200} gives 1200.
        Integer distance = data != null && data.has("distanceMeters") && !data.isNull("distanceMeters") ? data.optInt("distanceMeters") : null;
        Integer duration = data != null && data.has("durationSeconds") && !data.isNull("durationSeconds") ? data.optInt("durationSeconds") : null;
        mCallback.onSuccess(new Response(distance, duration));
    }
}
