/*
 * Sends POST requests with a parameter map to a server whose IP and port are read from
 * EZLinksSyncManager each time the URL is built. It logs each call with its JSON parameters, each
 * failure and each valid JSON response, accepts empty responses and waits up to 30000 ms.
 */
package com.velmeren.Syncronization.Specific.EZLinks;

import android.net.Uri;

import com.android.volley.Request;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.JsonTask;

import java.util.Map;

import org.json.JSONObject;

class EvimHttpTask extends JsonTask {

    EvimHttpTask(String resource, Map<String, Object> params) {
        super(Request.Method.POST, resource, params);
    }

    @Override
    public String getUrl() {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(
                String.format("http://%s:%s", EZLinksSyncManager.getEvimServerIp(), EZLinksSyncManager.getEvimServerPort())
        );
        uriBuilder.appendEncodedPath(getResource());

        return uriBuilder.toString();
    }

    @Override
    public void execute() {
        LogManager.log("Executing %s, params: %s", this, getParamsJsonString());
        super.execute();
    }

    @Override
    protected void onError(Exception e) {
        // The base error handling runs first, and then the failure message is logged against this
        // task.
        super.onError(e);
        LogManager.log("%s failed: %s", this, e.getMessage());
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        super.onReceivedValidJson(json);
        logServerResponse();
    }

    @Override
    protected Request createRequest() {
        return super.createRequest();
    }

    @Override
    protected boolean allowEmptyResponse() {
        return true;
    }

    @Override
    public int getTimeout() {
        return 30000;
    }
}
