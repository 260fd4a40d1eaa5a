/*
 * Builds authorized JSON requests to the Square Connect locations endpoint. Without a location id
 * a request addresses the merchant's location list; with one it addresses that location, and
 * subclasses can append path segments to that URL. Each request reads the current company's access
 * token at the moment its headers are built.
 */
package com.velmeren.Devices.Square;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.isskit.Webservice.JsonTask;

import java.util.Map;

/**
 * A request to the Square Connect API for a location of the merchant, authorized with the
 * company's Square access token.
 */
class SquareApiTask extends JsonTask {
    private static final String SQUARE_API_URL = "https://connect.squareup.com/v2/locations";

    private final String mLocationId;

    SquareApiTask(int method, String locationId) {
        this(method, locationId, null);
    }

    SquareApiTask(int method, String locationId, Map<String, Object> params) {
        super(method, null, params);
        mLocationId = locationId;
    }

    static String getAccessToken() {
        DBCompany company = DBCompany.currentCompany();
        return company != null ? company.sqAccessToken : null;
    }

    @Override
    public String getUrl() {
        // A null or empty id gives the list URL. An id such as "L1" gives .../v2/locations/L1.
        return TextUtils.isEmpty(mLocationId) ? SQUARE_API_URL : SQUARE_API_URL + "/" + mLocationId;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        // The token is read here on every request, so a changed company token applies to the next
        // request.
        headers.put("Authorization", "Bearer " + getAccessToken());
        headers.put("Accept", "application/json");
        return headers;
    }
}
