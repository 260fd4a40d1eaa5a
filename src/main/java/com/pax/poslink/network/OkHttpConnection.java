/*
 * Posts JSON messages to a fixed /POSLinkJSON path over plain http with an OkHttp client.
 * initClient must run before any post, since it creates both the builder and the client, and
 * postSync returns null while the client is unset. The connect timeout always comes from the
 * constructor's timeOut. The read timeout comes from the latest value passed to initClient or
 * postSync.
 */
package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpConnection implements IOkHttpConnection {

    protected final String ip;
    protected final int    port;
    protected final int    timeOut;

    protected LogStaticWrapper.ILog mLog;
    private OkHttpClient client;
    private OkHttpClient.Builder builder;

    public OkHttpConnection(String ip, int port, int timeOut) {
        this(ip, port, timeOut, null);
    }

    public OkHttpConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
        this.mLog = log;
    }
    private LogStaticWrapper.ILog getLog() {
        return null == mLog ? LogStaticWrapper.getLog() : mLog;
    }

    @Override
    public int initClient(int timeout) {
        builder = new OkHttpClient.Builder();
        // Both limits are in milliseconds; for example, timeOut 5000 and timeout 30000 give a 5 s
        // connect limit and a 30 s read limit.
        client = builder.connectTimeout(Long.valueOf(timeOut), TimeUnit.MILLISECONDS).
                readTimeout(Long.valueOf(timeout), TimeUnit.MILLISECONDS).build();
        return 0;
    }

    /**
     * The rebuilt client replaces the old one, so its read timeout also applies to later
     * postSync(urlData) calls, not just this one.
     */
    @Override
    public Response postSync(String urlData, int timeout) {
        // Reuses the builder created by initClient
        client = builder.connectTimeout(Long.valueOf(timeOut), TimeUnit.MILLISECONDS).
                readTimeout(Long.valueOf(timeout), TimeUnit.MILLISECONDS).build();
        return postSync(urlData);
    }


    @Override
    public Response postSync(String urlData) {
        if (client == null) {
            return null;
        }

        getLog().v(Log.convert2Hex(urlData, Log.CONVERT_HEX_SEND));
        MediaType jsonType = MediaType.parse("application/json");
        // The body must be built from the caller's string before urlData is reused for the target
        // URL below, so this order has to stay.
        RequestBody body = RequestBody.create(urlData, jsonType);
        Request request = null;
        urlData = "http://" + ip + ":" + port + "/POSLinkJSON";
        request = new Request.Builder()
                .url(urlData)
                .header("Connection", "keep-alive")
                .header("Content-Type", "application/json")
                .post(body)
                .build();
        Response response = null;
        try {
            // The call is synchronous; on an I/O failure the error is logged and null is returned,
            // so callers must check for null.
            response = client.newCall(request).execute();
        } catch (IOException e) {
            Log.exceptionLog(e);
        }
        return response;
    }

}
