/*
 * Sends requests either as JSON over HTTPS through OkHttp or, when isJson is false, through the
 * inherited NET_ssl transport. In JSON mode, connect must run first: it builds the OkHttp client
 * that write later uses. write posts the request synchronously and stores the response body in
 * recvBuffer, and read then hands that buffer to the caller and clears it. disconnect, reset and
 * ready do no transport work in JSON mode.
 */
package com.pax.poscomm.net.https;

import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.net.ssl.NET_ssl;
import com.pax.poscomm.net.utils.NETUtils;
import com.pax.poscomm.utils.CommLog;
import com.pax.poscomm.utils.StringUtils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NET_https extends NET_ssl {

    public byte[] recvBuffer = null;
    private OkHttpClient.Builder builder;
    private OkHttpClient okHttpClient;

    public NET_https(CommCfg cfg) {
        super(cfg);
    }

    @Override
    public int connect() {
        if (isJson) {
            CommLog.print("NET_okHttps.connect()");
            CommLog.d(getCommCfgStr(commCfg));
            try {
                final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                tmf.init((KeyStore) null);
                final TrustManager[] trustManagers = tmf.getTrustManagers();
                builder = new OkHttpClient.Builder();
                final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, trustManagers, new SecureRandom());
                // Both timeouts come from timeOut in milliseconds, and the interceptor can replace
                // the read timeout for each call.
                okHttpClient = builder.addInterceptor(new DynamicConnectTimeout()).connectTimeout(timeOut, TimeUnit.MILLISECONDS).readTimeout(timeOut, TimeUnit.MILLISECONDS)
                        .hostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                // A host passes only if it is non-empty and also passes the
                                // platform's default HTTPS hostname check.
                                return !StringUtils.isEmpty(hostname) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                            }
                        }).sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]).build();
            } catch (final NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                e.printStackTrace();
                // Returns -1 if the TLS setup fails; okHttpClient is then left unassigned.
                return -1;
            }
            return 0;
        } else {
            return super.connect();
        }
    }

    @Override
    public void disconnect() {
        // In JSON mode there is no socket to close, so the built client is kept for later writes.
        if (!isJson) {
            super.disconnect();
        }
    }

    @Override
    public int read(final CommResponse commResponse) {
        if (isJson) {
            if (recvBuffer == null) {
                // Returns -200 when no response is buffered, for example if read runs before a
                // write or runs twice for one write.
                return -200;
            }
            commResponse.setReadByBuffer(recvBuffer);
            // Clearing the buffer means each response is handed out once.
            recvBuffer = null;
            return commResponse.getRecvBuffer().length;
        } else {
            return super.read(commResponse);
        }
    }

    @Override
    public boolean ready() {
        if(isJson) {
            // Always ready in JSON mode, because write has already received the whole response
            // before it returns.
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
            CommLog.d("NET_okHttps.write() : " + commRequest.getData());
            final RequestBody requestBodyJson = RequestBody.create(commRequest.getData(), MediaType.parse("application/json"));
            String url = "https://" + ip + ":" + port + "/" + path;
            final Request request = new Request.Builder()
                    .url(url).header("Connection", "keep-alive")
                    .header("Content-Type", "application/json")
                    .header("last-Package", timeOut + "")
                    .post(requestBodyJson).build();

            CommLog.d(request.toString());
            try {
                Response response = okHttpClient.newCall(request).execute();
                recvBuffer = NETUtils.getBufferFromOkHttpResponse(response);
            } catch (IOException e) {
                CommLog.exceptionLog(e);
                // The IOException and -150 are passed to NETUtils, and its result becomes write's
                // return code.
                return NETUtils.getFriendlyErrorCode(e, -150);
            }
            return 0;
        } else {
            String data = commRequest.getData();
            commRequest.setData("http://" + ip + ":" + port + "?" + data);
            return super.write(commRequest);
        }
    }

    /**
     * Sets a read timeout for each call from the request's "last-Package" header.
     */
    public static class DynamicConnectTimeout implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request req = chain.request();
            String timeout = req.header("last-Package");
            int readTimeout = 0;

            if(timeout != null) {
                // The header must hold a plain integer, because parseInt throws
                // NumberFormatException on any other text.
                readTimeout = Integer.parseInt(timeout);
            }

            // If the header is missing or holds zero or less, the client's own read timeout
            // applies.
            if (readTimeout > 0) {
                return chain.withReadTimeout(readTimeout, TimeUnit.MILLISECONDS).proceed(req);
            } else {
                return chain.proceed(req);
            }
        }
    }
}
