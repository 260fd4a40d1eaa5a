/*
 * Sends an origin, a destination and the waypoint addresses as one authenticated JSON request, and
 * passes the callback an array of waypoint indexes. The waypoints go out as a list in the order
 * given, and each index in the answer refers to that order.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the back office for the best order in which to stop at the waypoints on the way from the
 * origin to the destination; the answer gives the waypoints' indexes in driving order.
 */
public class RouteOptimizationTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/delivery/route";

    private final Callback<Integer[]> mCallback;

    public RouteOptimizationTask(String originAddress, String destinationAddress, Callback<Integer[]> callback, String... waypointAddresses) {
        super(1, mResourceUrl, createParams(originAddress, destinationAddress, waypointAddresses));
        mCallback = callback;
    }

    private static Map<String, Object> createParams(String originAddress, String destinationAddress, String[] waypointAddresses) {
        Map<String, Object> params = new HashMap<>();
        params.put("origin", originAddress);
        params.put("destination", destinationAddress);
        // For example, with waypoints A, B, C, an answer order of [2, 0, 1] means C, then A, then
        // B.
        params.put("waypoints", Arrays.asList(waypointAddresses));
        return params;
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        mCallback.onError(e);
    }

    @Override
    protected void onReceivedValidJson(JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        JSONArray order = data != null ? data.optJSONArray("order") : null;
        // An answer without data or order is an error. An empty order array still succeeds, with
        // an empty index array.
        if (order == null) {
            mCallback.onError(new Exception("No route in the answer"));
            return;
        }
        Integer[] indexes = new Integer[order.length()];
        for (int i = 0; i < order.length(); i++) {
            // optInt turns a non-number entry into 0, which reads as the first waypoint.
            indexes[i] = order.optInt(i);
        }
        mCallback.onSuccess(indexes);
    }
}
