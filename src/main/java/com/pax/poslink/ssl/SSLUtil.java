/*
 * Builds TLS trust from a PEM certificate plus the platform defaults.
 * getSpecificTrustManagersFromPem loads one certificate into an in-memory key store and returns
 * trust managers for it. createSSLContextSpecificCertAndDefaultCert combines those managers and
 * the default one into a single X509TrustManager and returns an SSLContext that uses it. A server
 * chain is accepted if any specific manager accepts it; otherwise only the default manager can
 * accept it.
 */
package com.pax.poslink.ssl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLUtil {
    public static SSLContext createSSLContextSpecificCertAndDefaultCert(TrustManager[] trustManagers) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
        final List<X509TrustManager> specificTrustManagers = new ArrayList<>(8);

        // Managers that are not X509TrustManager are dropped, and an empty array leaves only the
        // default check.
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                specificTrustManagers.add((X509TrustManager) tm);
            }
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore initialises the factory with the platform's default trusted
        // certificates. If the factory yields several X509 managers, the last one is kept.
        tmf.init((KeyStore) null);
        X509TrustManager defaultTrustManager = null;
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                defaultTrustManager = (X509TrustManager) tm;
            }
        }

        SSLContext sslContext = SSLContext.getInstance("SSL");
        final X509TrustManager defaultManager = defaultTrustManager;
        // No key managers are given, so no client certificate is offered. The null random source
        // lets the context use its default one.
        sslContext.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                // Client chains go only to the default manager; when there is none, the method
                // returns without checking them.
                if (defaultManager != null) {
                    defaultManager.checkClientTrusted(x509Certificates, s);
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                // The first accepting manager wins. Example: if the first rejects and the second
                // accepts, the chain is trusted and the default manager is never asked.
                for (X509TrustManager tm : specificTrustManagers) {
                    try {
                        tm.checkServerTrusted(x509Certificates, s);
                        return;
                    } catch (CertificateException e) {
                        // not trusted by this manager, try the next one
                    }
                }

                if (defaultManager == null) {
                    // No specific manager accepted the chain and there is no default manager to
                    // ask, so the chain is rejected.
                    throw new CertificateException();
                } else {
                    defaultManager.checkServerTrusted(x509Certificates, s);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // The default issuers come first, followed by those of each specific manager in
                // list order.
                List<X509Certificate> issuers = new ArrayList<>();
                if (defaultManager != null) {
                    Collections.addAll(issuers, defaultManager.getAcceptedIssuers());
                }

                for (X509TrustManager tm : specificTrustManagers) {
                    Collections.addAll(issuers, tm.getAcceptedIssuers());
                }
                X509Certificate[] res = new X509Certificate[issuers.size()];
                return issuers.toArray(res);
            }
        }}, null);
        return sslContext;
    }

    public static TrustManager[] getSpecificTrustManagersFromPem(InputStream certificateStream) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        String certString = null;
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(certificateStream, "ISO-8859-1"));
        StringBuffer sb = new StringBuffer();
        String line = null;
        // readLine drops line breaks, so the PEM text is joined into one string. ISO-8859-1 maps
        // each byte to exactly one char.
        while ((line = bufferedReader.readLine()) != null) {
            sb.append(line);
        }
        certString = sb.toString();
        String KEY_CA = "ca";
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        X509Certificate cert = parseCertificate(certString);
        // Only the certificate parsed from the text is stored, under the alias ca, in an empty key
        // store of the platform's default type.
        trustStore.setCertificateEntry(KEY_CA, cert);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        return trustManagerFactory.getTrustManagers();
    }

    public static X509Certificate parseCertificate(String certString) throws CertificateException {
        // Text before the BEGIN marker is dropped. Text without that marker gives indexOf -1, and
        // substring then throws StringIndexOutOfBoundsException.
        certString = certString.substring(certString.indexOf("-----BEGIN CERTIFICATE-----"));
        certString = certString.replaceAll("-----BEGIN CERTIFICATE-----", "");
        certString = certString.replaceAll("-----END CERTIFICATE-----", "");
        // The text left between the markers is passed to this package's Base64 helper, and the
        // resulting bytes go to the X.509 certificate factory.
        byte binaryCert[] = Base64.decode(certString, 0);
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(binaryCert));
        return cert;
    }
}
