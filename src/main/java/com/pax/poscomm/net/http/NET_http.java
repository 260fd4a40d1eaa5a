/*
 * Sends requests either as a JSON POST through OkHttp or through the inherited TCP channel, and
 * the inherited isJson flag decides which on every call. In JSON mode connect only builds the
 * client, write does the whole request and response exchange and keeps the response bytes in
 * recvBuffer, and read hands them to the CommResponse once. So the order connect, write, read is
 * needed. In non-JSON mode every method delegates to NET_tcp, and write first rewrites the data
 * into a URL query.
 */
package com.pax.poscomm.net.http;

import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.net.tcp.NET_tcp;
import com.pax.poscomm.net.utils.NETUtils;
import com.pax.poscomm.utils.CommLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NET_http extends NET_tcp {

    /**
     * Holds the body of the last JSON response from write until read takes it; null means nothing
     * is pending.
     */
    public byte[] recvBuffer = null;
    private OkHttpClient.Builder builder;
    private OkHttpClient okHttpClient;

    public NET_http(CommCfg cfg) {
        super(cfg);
    }

    @Override
    public int connect() {
        if (isJson) {
            CommLog.print("NET_okhttp.connect()");
            CommLog.d(getCommCfgStr(commCfg));

            builder = new OkHttpClient.Builder();
            // Both the connect and the read timeout use the inherited timeOut in milliseconds. No
            // socket is opened here, so this returns 0 even for an unreachable host, and
            // connection errors come back from write instead.
            okHttpClient = builder.connectTimeout(timeOut, TimeUnit.MILLISECONDS).readTimeout(timeOut, TimeUnit.MILLISECONDS).build();

            return 0;
        } else {
            return super.connect();
        }
    }

    @Override
    public void disconnect() {
        // JSON mode keeps no open connection of its own, so there is nothing to close and the
        // client is kept.
        if (!isJson) {
            super.disconnect();
        }
    }

    @Override
    public int read(final CommResponse commResponse) {
        if (isJson) {
            // Returns -200 when no successful write came before, or when read is called a second
            // time for the same write.
            if (recvBuffer == null) {
                return -200;
            }
            commResponse.setReadByBuffer(recvBuffer);
            // Clearing the buffer lets each response be read only once.
            recvBuffer = null;
            return commResponse.getRecvBuffer().length;
        } else {
            return super.read(commResponse);
        }
    }

    @Override
    public boolean ready() {
        if(isJson) {
            // Reports ready without checking recvBuffer; read itself returns -200 when nothing is
            // buffered.
            return true;
        } else {
            return super.ready();
        }
    }

    @Override
    public void reset() {
        if (!isJson) {
            super.reset();
        }
    }

    @Override
    public int write(CommRequest commRequest) {
        if (isJson) {
            CommLog.d("NET_okhttp.write() : " + commRequest.getData());
            final RequestBody requestBodyJson = RequestBody.create(commRequest.getData(), MediaType.parse("application/json"));
            String url = "http://" + ip + ":" + port + "/" + path;
            final Request request = new Request.Builder()
                    .url(url).header("Connection", "keep-alive")
                    .header("Content-Type", "application/json")
                    .post(requestBodyJson).build();

            CommLog.d(request.toString());
            try {
                // execute blocks until the response arrives or a timeout ends it, and an
                // IOException is mapped by getFriendlyErrorCode with -150 as the default.
                Response response = okHttpClient.newCall(request).execute();
                recvBuffer = NETUtils.getBufferFromOkHttpResponse(response);
            } catch (IOException e) {
                CommLog.exceptionLog(e);
                return NETUtils.getFriendlyErrorCode(e, -150);
            }
            return 0;
        } else {
            String data = commRequest.getData();
            commRequest.setData("http://" + ip + ":" + port + "?" + data);
            return super.write(commRequest);
        }
    }

}
