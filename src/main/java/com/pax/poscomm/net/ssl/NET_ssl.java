/*
 * Implements a channel over a raw TLS socket. connect builds a TLSv1.2 context from the platform's
 * default trust managers and opens an SSLSocketClient. write sends the request string in
 * CommConst's charset, and read polls the socket one byte at a time until data arrives or timeOut
 * runs out. ready and reset go straight to the client, so they need a successful connect first,
 * because the client field is null before it and after disconnect.
 */
package com.pax.poscomm.net.ssl;

import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.constant.CommConst;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.net.NetChannel;
import com.pax.poscomm.net.utils.NETUtils;
import com.pax.poscomm.utils.ArrayUtil;
import com.pax.poscomm.utils.CommLog;
import com.pax.poscomm.utils.TimeUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class NET_ssl extends NetChannel {
    private SSLSocketClient sslSocketChannel = null;

    public NET_ssl(CommCfg cfg) {
        super(cfg);
    }

    /**
     * Gathers up to req bytes into recv within timeout milliseconds. The outer loop waits until
     * any data shows up, and the inner loop pulls single bytes while ready reports more. The first
     * batch ends the wait, so fewer than req bytes can come back. For example, with req 10, when 4
     * bytes arrive and then ready finds nothing within its 100 ms poll, the result is 4.
     */
    private int receive(final int req, final int timeout, final List<Byte> recv) {
        // Asking for zero bytes returns 0 without touching the socket.
        if (req == 0)
            return req;

        byte[] buff = null;
        final long startTime = System.currentTimeMillis();

        while (!TimeUtils.isTimeout(startTime, timeout)) {
            try {
                while (ready() && recv.size() < req) {
                    // Because ready just peeked a byte, read(1) is served from the client's peek
                    // buffer.
                    buff = sslSocketChannel.read(1);
                    ArrayUtil.addByteArray(recv, buff);
                }
            } catch (final Exception e) {
                CommLog.exceptionLog(e);
                // Any read failure ends the wait, and the code is mapped with -50 as the default.
                return NETUtils.getFriendlyErrorCode(e, -50);
            }

            // Stops after the first non-empty batch instead of waiting out the timeout for the
            // rest.
            if (recv.size() != 0) {
                break;
            }
        }
        // Returns -12 when the timeout passed with no byte received.
        return recv.size() != 0 ? recv.size() : -12;
    }

    @Override
    public int connect() {
        CommLog.d(getCommCfgStr(commCfg));
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            sslContext.init(null, trustManagers, new SecureRandom());
            sslSocketChannel = new SSLSocketClient(sslContext);
            sslSocketChannel.connect(ip, port, timeOut);
        } catch (final UnknownHostException e) {
            CommLog.e("Unknown Host=" + ip);
            // An unresolvable host returns -13, and other failures, including a hostname mismatch
            // from the client, are mapped with -50 as the default.
            return -13;
        } catch (final IOException e) {
            CommLog.exceptionLog(e);
            return NETUtils.getFriendlyErrorCode(e, -50);
        } catch (final Exception e) {
            CommLog.exceptionLog(e);
            return NETUtils.getFriendlyErrorCode(e, -50);
        }
        return 0;
    }

    @Override
    public void disconnect() {
        if (sslSocketChannel != null) {
            try {
                sslSocketChannel.close();
            } catch (IOException e) {
                CommLog.e(e.getMessage());
            }

            // Setting the field to null makes a second disconnect do nothing.
            sslSocketChannel = null;
        }
    }

    @Override
    public int read(CommResponse commResponse) {
        byte[] buffer = commResponse.getRecvBuffer();
        int rLen = commResponse.getRecvLength();
        // The response's recvLength is the number of bytes requested, and its recvBuffer must hold
        // at least that many.
        ArrayList<Byte> recv = new ArrayList<Byte>(rLen);
        int realLen = receive(rLen, timeOut, recv);
        if (realLen < 0) {
            return realLen;
        }

        for (int i = 0; i < recv.size(); i++) {
            // Bytes are copied to the start of the buffer, and positions past realLen are left as
            // they were.
            buffer[0 + i] = recv.get(i);
        }

        return realLen;
    }

    @Override
    public boolean ready() {
        // Delegates to the client, which may read one byte ahead into its peek buffer to answer.
        return sslSocketChannel.available();
    }

    @Override
    public void reset() {
        sslSocketChannel.reset();
    }

    @Override
    public int write(CommRequest commRequest) {
        String value = commRequest.getData();
        try {
            // The string is encoded with CommConst.SEND_BYTE_TO_STRING_CHARSET, and send errors
            // are mapped with -150 as the default.
            sslSocketChannel.write(value.getBytes(CommConst.SEND_BYTE_TO_STRING_CHARSET));
        } catch (IOException e) {
            CommLog.exceptionLog(e);
            return NETUtils.getFriendlyErrorCode(e, -150);
        }
        return 0;
    }

}
