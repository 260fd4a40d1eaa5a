/*
 * Adds the session key from NetworkingManager to the headers that ICJsonTask builds, on each call
 * to getHeaders.
 */
package com.velmeren.isskit.Webservice;

import android.text.TextUtils;

import java.util.Map;

/**
 * A back office task that sends the session key of the signed-in user ("SessionKey" header),
 * whatever its URL.
 */
public class AuthenticatedJsonTask extends ICJsonTask {

    public AuthenticatedJsonTask(int method, String resource, Map<String, Object> params) {
        super(method, resource, params);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        String sessionKey = NetworkingManager.getInstance().getSessionKey();
        // A null or empty key leaves the headers as the parent built them, so the request goes out
        // without the header.
        if (!TextUtils.isEmpty(sessionKey)) {
            headers.put(SESSION_KEY_HEADER, sessionKey);
        }
        return headers;
    }
}
