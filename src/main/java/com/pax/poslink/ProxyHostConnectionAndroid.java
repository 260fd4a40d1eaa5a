/*
 * Answers the SSL proxy channel's network-availability check by asking Android's
 * ConnectivityManager whether the active network is connected.
 */
package com.pax.poslink;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pax.poslink.proxy.ProxyHostConnectionSSLChannel;

public class ProxyHostConnectionAndroid extends ProxyHostConnectionSSLChannel {
    private Context context;

    public ProxyHostConnectionAndroid(Context context) {
        // Holds the application context, so the connection never keeps the passed activity or
        // service context alive.
        this.context = context.getApplicationContext();
    }

    public static boolean isConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // False only for a null context, missing service, or absent or disconnected active
        // network; if this query throws, the method falls through and reports connected.
        try {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            // treat as connected when the state cannot be read
        }
        return true;
    }

    @Override
    public boolean isNetworkAvailable() {
        return isConnected(this.context);
    }
}
