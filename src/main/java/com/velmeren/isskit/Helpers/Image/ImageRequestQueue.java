/*
 * Chooses the Volley request queue used for images by Android version. Lollipop and later get a
 * plain queue with no HTTP response cache. Older versions get a queue whose connections use a
 * TLSv1.2 socket factory built around ImageX509TrustManager, and fall back to the plain queue if
 * building it throws.
 */
package com.velmeren.isskit.Helpers.Image;

import android.content.Context;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class ImageRequestQueue {
    private static final String PROTOCOL_TLS = "TLSv1.2";

    private ImageRequestQueue() {
    }

    public static RequestQueue getRequestQueue(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getBasicRequestQueue();
        }

        try {
            return getRequestQueueWithSsl(context);
        } catch (Exception e) {
            e.printStackTrace();
            return getBasicRequestQueue();
        }
    }

    private static RequestQueue getBasicRequestQueue() {
        // NoCache means Volley stores no responses itself, leaving image caching to the
        // ImageLoader's cache; this queue is not started here, so the caller must start it.
        return new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
    }

    private static RequestQueue getRequestQueueWithSsl(Context context) throws NoSuchAlgorithmException, KeyManagementException {
        TrustManager[] trustManagers = new TrustManager[]{new ImageX509TrustManager()};

        final SSLContext sslContext = SSLContext.getInstance(PROTOCOL_TLS);
        sslContext.init(null, trustManagers, new SecureRandom());

        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        ImageHurlStack imageHurlStack = new ImageHurlStack(sslSocketFactory);

        // Passing the application context keeps the queue from holding on to an Activity.
        return Volley.newRequestQueue(context.getApplicationContext(), imageHurlStack);
    }
}
