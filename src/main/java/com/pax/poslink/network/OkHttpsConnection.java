/*
 * Sends JSON payloads over HTTPS to one fixed host and port, using an OkHttp client built with
 * TLSv1.2 and the platform's default trust store. initClient must run first; until it succeeds,
 * postSync returns null. Each post carries the current dynamicTimeOut in a "last-Package" header,
 * and the DynamicConnectTimeout interceptor reads that header back to replace the read timeout for
 * that call.
 */
package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.internal.util.HexUtil;
import com.pax.poslink.util.LogStaticWrapper;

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

public class OkHttpsConnection implements IOkHttpConnection {

    protected final String ip;
    protected final int    port;
    protected final int    timeOut;

    protected LogStaticWrapper.ILog mLog;

    private OkHttpClient client;
    private OkHttpClient.Builder builder;
    /**
     * Holds the last value set by initClient or by postSync(String, int); postSync(String) sends
     * it unchanged.
     */
    private int dynamicTimeOut;

    public OkHttpsConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
        this.mLog = log;
        builder = new OkHttpClient.Builder();
    }
    private LogStaticWrapper.ILog getLog() {
        // Uses the shared static logger when the constructor received no logger.
        return null == mLog ? LogStaticWrapper.getLog() : mLog;
    }
    @Override
    public int initClient(int timeout) {
        dynamicTimeOut = timeout;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            sslContext.init(null, trustManagers, new SecureRandom());

            // The connect timeout is fixed at 15 seconds, while the timeout argument only sets the
            // client's default read timeout in milliseconds, which the interceptor may replace per
            // request.
            client = builder.addInterceptor(new DynamicConnectTimeout()).connectTimeout(Long.valueOf(15), TimeUnit.SECONDS).
                    readTimeout(Long.valueOf(timeout), TimeUnit.MILLISECONDS).hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // An empty hostname is rejected before delegating to the platform's default
                    // verifier.
                    if (HexUtil.isEmpty(hostname)) {
                        return false;
                    }
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            }).sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]).build();
            return 0;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // Reached only when a TLS setup step throws; in that case the client field is not
        // reassigned.
        return -1;
    }

    @Override
    public Response postSync(String urlData, int timeout) {
        dynamicTimeOut = timeout;
        return postSync(urlData);
    }


    @Override
    public Response postSync(String urlData) {
        if (client == null) {
            return null;
        }

        // The payload is logged here because the same variable is reused for the URL a few lines
        // below.
        getLog().v(Log.convert2Hex(urlData, Log.CONVERT_HEX_SEND));

        MediaType jsonType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(urlData, jsonType);
        Request request = null;
        // The body was already built from the JSON, so reusing urlData for the URL does not change
        // what is sent.
        urlData = "https://" + ip + ":" + port + "/POSLinkJSON";
        request = new Request.Builder()
                .url(urlData)
                .header("Connection", "keep-alive")
                .header("Content-Type", "application/json")
                .header("last-Package", "" + dynamicTimeOut)
                .post(body)
                .build();
        Response response = null;
        try {
            // An IOException is logged and null is returned, so callers must check for null.
            response = client.newCall(request).execute();
        } catch (IOException e) {
            Log.exceptionLog(e);
        }
        return response;
    }

    /**
     * Applies a per-request read timeout taken from the request's own "last-Package" header.
     */
    public class DynamicConnectTimeout implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            int dynamicPackageTimeout = HexUtil.parseIntSafe(request.header("last-Package"));
            // When the parsed value is not above zero, such as "0", the client's default read
            // timeout from initClient applies instead.
            if (dynamicPackageTimeout > 0) {
                return chain.withReadTimeout(dynamicPackageTimeout, TimeUnit.MILLISECONDS).proceed(request);
            } else {
                return chain.proceed(request);
            }
        }
    }

}
