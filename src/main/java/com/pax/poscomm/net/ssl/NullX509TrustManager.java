/*
 * Implements the JSSE trust callbacks with empty bodies, so neither check ever throws, whatever
 * chain or auth type arrives.
 */
package com.pax.poscomm.net.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for the terminal links, whose terminals present self-signed certificates: it
 * accepts every certificate chain.
 */
public class NullX509TrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A new zero-length array, never null, comes back on every call.
        return new X509Certificate[0];
    }
}
