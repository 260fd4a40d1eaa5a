/*
 * Opens a TLS client connection to a proxy host and exchanges ISO-8859-1 text over it through the
 * ProxyHostConnection interface. The constructor builds two SSL contexts once: a TLSv1.2 context
 * with default trust, and one built from trust managers made from embedded PEM certificates.
 * connect picks one of them by matching the host string against a fixed list, then creates the
 * socket that send, recv and disconnect use, so connect must run before them. reconnect repeats
 * connect with the stored host and port. The outcome of setup and connection attempts is written
 * into one shared ProcessTransResult that connect returns.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.ssl.SSLSocketClient;
import com.pax.poslink.ssl.SSLUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * A single instance holds one socket at a time; each successful connect replaces the socket field,
 * and disconnect closes whichever socket is current.
 */
public class ProxyHostConnectionSSLChannel implements ProxyHostConnection {
    /**
     * Returned by recv when no data arrived before the timeout, so callers can tell it apart from
     * -1, which recv returns when a read throws.
     */
    public final static int TIMEOUT_ERROR = -2;
    /**
     * Created with null key and trust managers, so it falls back to the JSSE default key and trust
     * material; used for hosts not in certHosts.
     */
    private SSLContext defaultContext;
    /**
     * Used only for hosts matched by certHosts; stays null if building it throws in the
     * constructor.
     */
    private SSLContext certContext;
    private String host;
    private int port;
    /**
     * One result object shared by the constructor and every connect, so a later call overwrites
     * Code and Msg from an earlier one.
     */
    protected ProcessTransResult transResult = new ProcessTransResult();
    private Thread worker;
    /**
     * Kept so resend can replay it; it is set before the write is attempted, so a failed send can
     * still be resent.
     */
    private String lastSent;
    private SSLSocketClient socket;
    /**
     * 0 means open and 1 means closed; it lets disconnect close the socket only once until connect
     * succeeds again and resets it.
     */
    private int closed = 0;
    /* Hosts whose connections are verified against the bundled certificates */
    private static final String[] certHosts = new String[] { "t.gateway.example", "192.168.6.18", "g1.gateway.example"};
    /**
     * The certificate streams are only read here, while building the trust managers, and are not
     * kept afterwards.
     */
    public ProxyHostConnectionSSLChannel() {
        InputStream[] certStreams = null;
        try {
            certStreams = new InputStream[] {
                    new ByteArrayInputStream( ("-----BEGIN CERTIFICATE-----\n" +
                            "MIID7jCCA1egAwIBAgIJAI0XutN4rHA9MA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\n" +
                            "VQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\n" +
                            "HgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\n" +
                            "YUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\n" +
                            "cGF4ZGF0YS5jb20wHhcNMTEwOTAyMDIxNjUzWhcNMzEwODI4MDIxNjUzWjCBoTEL\n" +
                            "MAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\n" +
                            "azEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\n" +
                            "WERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\n" +
                            "b3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDSUHb3\n" +
                            "ov6KsYBp4mFiJmL9zMCBf20Cn9ZVntjmeCVg/a0z01ldR4wr1ZaHTsm9yScVEz9a\n" +
                            "YJkpKP8SoK/aZOQJYE5OS0M5VYXKxft1oeXa+dbDSsEuDA3iGDJ+Aq2V+0klLgZN\n" +
                            "wx2oM39mWqDK5pgKSCiwGJY6Vc0tIwpJo+dQwwIDAQABo4IBKjCCASYwHQYDVR0O\n" +
                            "BBYEFPRw4sZ83KIYoxiWMbcbJ4FwmIQ7MIHWBgNVHSMEgc4wgcuAFPRw4sZ83KIY\n" +
                            "oxiWMbcbJ4FwmIQ7oYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\n" +
                            "IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\n" +
                            "b2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\n" +
                            "Q0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQCNF7rTeKxw\n" +
                            "PTAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\n" +
                            "DQYJKoZIhvcNAQEFBQADgYEAwz60r76GYmdA34BZKtzAN734lrbGwy+NyT6tl/9x\n" +
                            "vs4xbauve7Srl2rYBL+tXsPU6WsP1z2CEqrYCEa5uv62fq8mR5pLhyoID3Tly6j8\n" +
                            "2gRm5B96mcQoFN3pLBNElax/gkS4gophkO0rNXm4Y8gl9gqTVvRL1gBFRJXyF/oE\n" +
                            "Rvo=\n" +
                            "-----END CERTIFICATE-----").getBytes("ISO-8859-1")),
                    new ByteArrayInputStream( ("-----BEGIN CERTIFICATE-----\n" +
                            "MIID7jCCA1egAwIBAgIJALql3ILn/dqmMA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\n" +
                            "VQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\n" +
                            "HgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\n" +
                            "YUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\n" +
                            "cGF4ZGF0YS5jb20wHhcNMTExMTE2MDgxMTU0WhcNMzExMTExMDgxMTU0WjCBoTEL\n" +
                            "MAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\n" +
                            "azEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\n" +
                            "WERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\n" +
                            "b3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCuJAQ8\n" +
                            "JP/87hIfPJRo9SEs/2qMxl30V8byfHVz4xirYpeEAfAAZ9PvOTH7ez+qF28g41s0\n" +
                            "8AOobHVEUbt3orj5fy+CSUpk4YG8LQXJNYTDBdJmZEdJReEgkATL3EcWtkbaTuLA\n" +
                            "sAqouRjm81IhZAQqIgTlmtmBXByQyTAJlzhIbwIDAQABo4IBKjCCASYwHQYDVR0O\n" +
                            "BBYEFGoZ7N8w0n/E9Ck55i72egQOAJyFMIHWBgNVHSMEgc4wgcuAFGoZ7N8w0n/E\n" +
                            "9Ck55i72egQOAJyFoYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\n" +
                            "IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\n" +
                            "b2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\n" +
                            "Q0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQC6pdyC5/3a\n" +
                            "pjAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\n" +
                            "DQYJKoZIhvcNAQEFBQADgYEAP9ehQlY1fEP/w/trAh0SN0168LyRFiwOulSdxNm3\n" +
                            "T5yVD9qxPZTTIc6/2Y4snisyXsPLknHiaIuunxcR1+/rMGM1M4mR2XSZ+9+3ndv3\n" +
                            "l47xR0k01m/fjULiyCJ7syLbv3hRKzgZMyni4xQP1Cfss6FVvNq4omsU6eGqXkBw\n" +
                            "h/M=\n" +
                            "-----END CERTIFICATE-----").getBytes("ISO-8859-1"))
            };
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            // Reached only if ISO-8859-1 is unsupported; the streams are then built with the
            // platform default charset instead.
            certStreams = new InputStream[] {
                    new ByteArrayInputStream( ("-----BEGIN CERTIFICATE-----\n" +
                            "MIID7jCCA1egAwIBAgIJAI0XutN4rHA9MA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\n" +
                            "VQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\n" +
                            "HgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\n" +
                            "YUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\n" +
                            "cGF4ZGF0YS5jb20wHhcNMTEwOTAyMDIxNjUzWhcNMzEwODI4MDIxNjUzWjCBoTEL\n" +
                            "MAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\n" +
                            "azEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\n" +
                            "WERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\n" +
                            "b3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDSUHb3\n" +
                            "ov6KsYBp4mFiJmL9zMCBf20Cn9ZVntjmeCVg/a0z01ldR4wr1ZaHTsm9yScVEz9a\n" +
                            "YJkpKP8SoK/aZOQJYE5OS0M5VYXKxft1oeXa+dbDSsEuDA3iGDJ+Aq2V+0klLgZN\n" +
                            "wx2oM39mWqDK5pgKSCiwGJY6Vc0tIwpJo+dQwwIDAQABo4IBKjCCASYwHQYDVR0O\n" +
                            "BBYEFPRw4sZ83KIYoxiWMbcbJ4FwmIQ7MIHWBgNVHSMEgc4wgcuAFPRw4sZ83KIY\n" +
                            "oxiWMbcbJ4FwmIQ7oYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\n" +
                            "IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\n" +
                            "b2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\n" +
                            "Q0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQCNF7rTeKxw\n" +
                            "PTAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\n" +
                            "DQYJKoZIhvcNAQEFBQADgYEAwz60r76GYmdA34BZKtzAN734lrbGwy+NyT6tl/9x\n" +
                            "vs4xbauve7Srl2rYBL+tXsPU6WsP1z2CEqrYCEa5uv62fq8mR5pLhyoID3Tly6j8\n" +
                            "2gRm5B96mcQoFN3pLBNElax/gkS4gophkO0rNXm4Y8gl9gqTVvRL1gBFRJXyF/oE\n" +
                            "Rvo=\n" +
                            "-----END CERTIFICATE-----").getBytes()),
                    new ByteArrayInputStream( ("-----BEGIN CERTIFICATE-----\n" +
                            "MIID7jCCA1egAwIBAgIJALql3ILn/dqmMA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\n" +
                            "VQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\n" +
                            "HgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\n" +
                            "YUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\n" +
                            "cGF4ZGF0YS5jb20wHhcNMTExMTE2MDgxMTU0WhcNMzExMTExMDgxMTU0WjCBoTEL\n" +
                            "MAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\n" +
                            "azEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\n" +
                            "WERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\n" +
                            "b3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCuJAQ8\n" +
                            "JP/87hIfPJRo9SEs/2qMxl30V8byfHVz4xirYpeEAfAAZ9PvOTH7ez+qF28g41s0\n" +
                            "8AOobHVEUbt3orj5fy+CSUpk4YG8LQXJNYTDBdJmZEdJReEgkATL3EcWtkbaTuLA\n" +
                            "sAqouRjm81IhZAQqIgTlmtmBXByQyTAJlzhIbwIDAQABo4IBKjCCASYwHQYDVR0O\n" +
                            "BBYEFGoZ7N8w0n/E9Ck55i72egQOAJyFMIHWBgNVHSMEgc4wgcuAFGoZ7N8w0n/E\n" +
                            "9Ck55i72egQOAJyFoYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\n" +
                            "IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\n" +
                            "b2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\n" +
                            "Q0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQC6pdyC5/3a\n" +
                            "pjAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\n" +
                            "DQYJKoZIhvcNAQEFBQADgYEAP9ehQlY1fEP/w/trAh0SN0168LyRFiwOulSdxNm3\n" +
                            "T5yVD9qxPZTTIc6/2Y4snisyXsPLknHiaIuunxcR1+/rMGM1M4mR2XSZ+9+3ndv3\n" +
                            "l47xR0k01m/fjULiyCJ7syLbv3hRKzgZMyni4xQP1Cfss6FVvNq4omsU6eGqXkBw\n" +
                            "h/M=\n" +
                            "-----END CERTIFICATE-----").getBytes())};
        }
        try {
            defaultContext = SSLContext.getInstance("TLSv1.2");
            defaultContext.init(null,
                    null,
                    new SecureRandom());
            // Trust managers from every embedded certificate are collected into one list, so
            // certContext accepts a server chain that matches any of them.
            List<TrustManager> listManager = new ArrayList<TrustManager>( );
            /* Build trust managers from the embedded PEM certificates */
            for (InputStream certStream : certStreams) {
                // addAll flattens the array each PEM yields, so one certificate can contribute
                // several trust managers.
                Collections.addAll(listManager, SSLUtil.getSpecificTrustManagersFromPem(certStream));
            }

            /* Generate SSLContext from TrustManager */
            certContext = SSLUtil.createSSLContextSpecificCertAndDefaultCert(
                    listManager.toArray(new TrustManager[listManager.size()]));

        } catch (Exception e1) {

            // Errors here do not abort construction: the object is still created, with
            // defaultContext or certContext possibly left null, and the failure is recorded only
            // in transResult.
            transResult.Msg = ProcessTransResult.PROXY_ERROR_SSL_CONNECT_ERROR;
            try {
                handleError(e1);
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Marks transResult as failed, logs its current Msg and the exception, and closes the socket
     * if one exists. Callers set Msg first, because this method logs it. In the constructor the
     * socket is still null, so nothing is closed.
     */
    private void handleError(Exception e) throws IOException {
        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
        LogStaticWrapper.getLog().v(transResult.Msg);
        if (e!=null)
            LogStaticWrapper.getLog().exceptionLog(e);
        if (socket != null) {
            socket.close();
        }


    }

    @Override
    public ProcessTransResult connect(String host, int port, int timeout) throws IOException {
        this.host = host;
        this.port = port;

        try {
            boolean hasSpecCert = false;
            // The match is a substring test, so a host string that contains a listed entry
            // anywhere also selects certContext, not only an exact match.
            for (String certHost : certHosts ) {
                if (host.contains(certHost)) {
                    hasSpecCert = true;
                    break;
                }

            }
            socket = new SSLSocketClient(hasSpecCert? certContext : defaultContext);
            // The timeout is clamped to 3000..15000 ms. For example, 500 becomes 3000, 20000
            // becomes 15000, and 8000 is used as given.
            socket.connect(host, port, Math.min(15000, Math.max(3000, timeout)));
            LogStaticWrapper.getLog().v("url:" + host + "  port:" + port);
        } catch (UnknownHostException e) {
            // An unresolvable host gets its own message, separate from the generic SSL connect
            // error used for other failures below.
            transResult.Msg = ProcessTransResult.IP_FORMAT_ERROR;
            LogStaticWrapper.getLog().e("Unknown Host=" + host + ", port" + port);
            handleError(e);
            return transResult;
        } catch (IOException e) {

            transResult.Msg = ProcessTransResult.PROXY_ERROR_SSL_CONNECT_ERROR;
            handleError(e);
            return transResult;
        } catch (Exception e) {

            transResult.Msg = ProcessTransResult.PROXY_ERROR_SSL_CONNECT_ERROR;
            handleError(e);
            return transResult;
        }
        // Only Code is set on success, so Msg keeps whatever text an earlier failed call left in
        // it.
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        // Reopens the connection state so that a later disconnect will close this new socket.
        closed = 0;
        return transResult;
    }


    @Override
    public int disconnect() {
        // Repeated disconnect calls after the first are no-ops that still return 0.
        if (closed == 0) {
            if (null != worker) {
                worker.interrupt();
            }
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        closed = 1;
        return 0;
    }

    @Override
    public ProcessTransResult reconnect(int timeout) throws IOException {
        // Uses the host and port stored by the last connect; before any connect both are null/0,
        // so the call goes to connect with those values.
        return connect(host, port, timeout);
    }

    @Override
    public int recv(int bytes, int timeout, StringBuffer recvBuf) {
        // A request for zero bytes returns 0 at once, without touching the socket.
        if (bytes == 0)
            return bytes;

        long start = System.currentTimeMillis();

        // Polls without sleeping until data arrives or the timeout passes. With timeout 0 the loop
        // still runs once, because isTimedOut needs elapsed time strictly greater than the
        // timeout. A negative timeout returns TIMEOUT_ERROR without reading.
        while (!isTimedOut(start, timeout)) {

            try {

                // Reads one byte at a time while data is pending, stopping once recvBuf holds the
                // requested count. recvBuf's existing length counts toward that limit.
                while (socket.available() && recvBuf.length() < bytes) {
                    // ISO-8859-1 maps each byte to exactly one char (0-255), so the buffer length
                    // equals the number of bytes received.
                    String read = new String(socket.read(1), Charset.forName("iso-8859-1"));
                    recvBuf.append(read);
                }

            } catch (Exception e) {
                LogStaticWrapper.getLog().exceptionLog(e);
                e.printStackTrace();
                return -1;
            }
            // Returns as soon as any data is buffered, even fewer bytes than requested. The value
            // is recvBuf's total length, including content it held before the call.
            if (recvBuf.length() != 0) {
                return recvBuf.length();
            }
        }
        return TIMEOUT_ERROR;

    }

    @Override
    public int resend(int timeout) {
        // -1 here means nothing has been sent yet, the same value send uses for a write failure.
        if (lastSent == null) {
            return -1;
        }

        return send(lastSent, timeout);
    }

    @Override
    public int send(String sent, int timeout) {

        this.lastSent = sent;

        try {
            // Chars above 255 cannot be encoded in ISO-8859-1 and become '?' bytes, so only
            // single-byte text arrives unchanged.
            int written = socket.write(sent.getBytes("iso-8859-1"));
            // Waits a fixed 50 ms after each write before returning the written count.
            sleepQuietly(50);
            return written;
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            return -1;
        }


    }

    /**
     * Swallows the interruption but restores the thread's interrupt flag, so code further up can
     * still see that it was interrupted.
     */
    private static void sleepQuietly(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The timeout is in milliseconds and the test is strict: with timeout 1000, an elapsed 1000 ms
     * is not yet timed out, but 1001 ms is.
     */
    private boolean isTimedOut(long start, int timeout) {
        return timeout < System.currentTimeMillis() - start;
    }

    @Override
    public boolean isNetworkAvailable() {

        // Reports true in every case, without checking the socket or the network.
        return true;
    }

}
