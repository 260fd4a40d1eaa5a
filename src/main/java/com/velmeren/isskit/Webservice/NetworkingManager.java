/*
 * Holds the process-wide configuration object and the single Volley queue that every WebTask uses.
 * setup swaps in the app's subclass and builds a fresh queue, stopping any earlier one. The base
 * instance returns an empty base URL, no session key and only a JSON Accept header, and WebTask
 * reads these on every request. verifyCerts stands apart from the rest and reports only through
 * its callback.
 */
package com.velmeren.isskit.Webservice;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.velmeren.isskit.Helpers.Callback;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Where web tasks send their requests: the app hands in one instance (overriding the base URL,
 * the session key and the default headers) through setup, together with the request queue.
 */
public class NetworkingManager {
    /**
     * A default instance, so getInstance never returns null before setup; requests still cannot
     * run until setup creates the queue.
     */
    private static NetworkingManager sInstance = new NetworkingManager();
    /**
     * Null until setup, and while it is null WebTask.performHttpRequest fails each task with
     * "Networking is not set up".
     */
    private static RequestQueue sRequestQueue;

    public static void setup(Context context, NetworkingManager instance) {
        sInstance = instance;
        if (sRequestQueue != null) {
            sRequestQueue.stop();
        }
        // Answers are never cached, so the queue needs no cache.
        sRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        // Starting the queue launches its dispatchers; requests added before this call would not
        // be processed.
        sRequestQueue.start();
    }

    public static NetworkingManager getInstance() {
        return sInstance;
    }

    static RequestQueue getRequestQueue() {
        return sRequestQueue;
    }

    public String getBaseUrl() {
        return "";
    }

    public String getSessionKey() {
        return null;
    }

    /**
     * A new map on every call, so overrides may add to it.
     */
    public Map<String, String> getDefaultHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        return headers;
    }

    /**
     * Checks the server certificate chain against the device's trusted certificates.
     */
    public static void verifyCerts(X509Certificate[] chain, Callback<Void> callback) {
        try {
            // The platform's default algorithm, with a null KeyStore, checks against the system's
            // trusted certificate authorities.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    ((X509TrustManager) trustManager).checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
                    callback.onSuccess(null);
                    return;
                }
            }
            // Reached only when none of the managers is an X509TrustManager, so the caller still
            // gets an error.
            throw new CertificateException("No X509 trust manager");
        } catch (Exception e) {
            callback.onError(e);
        }
    }
}
