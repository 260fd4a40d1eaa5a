/*
 * Finds the platform's default X509 trust manager once, at construction, and forwards every check
 * to it unchanged, so certificates are accepted or rejected just as the default trust store
 * decides. A failure to find that manager is reported as NoSuchAlgorithmException.
 */
package com.velmeren.isskit.Helpers.Image;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the device's default trust manager trusts; used for the image TLS context.
 */
public class ImageX509TrustManager implements X509TrustManager {
    private final X509TrustManager mDefaultTrustManager;

    public ImageX509TrustManager() throws java.security.NoSuchAlgorithmException {
        X509TrustManager defaultTrustManager = null;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // With a null KeyStore, the factory loads the system default trust store.
            factory.init((KeyStore) null);
            // Takes the first X509TrustManager in the factory's list and ignores any others.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
        } catch (java.security.KeyStoreException e) {
            // Rewrapped so that the constructor declares only one checked exception type.
            throw new java.security.NoSuchAlgorithmException(e);
        }
        if (defaultTrustManager == null) {
            throw new java.security.NoSuchAlgorithmException("No X509 trust manager");
        }
        mDefaultTrustManager = defaultTrustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mDefaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mDefaultTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mDefaultTrustManager.getAcceptedIssuers();
    }
}
