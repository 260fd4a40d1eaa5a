/*
 * Raw TLSv1.2 socket transport built on SSLSocketClient, using the platform's default trust
 * managers. connect opens the socket and send writes the framed message. receive polls until at
 * least one byte arrives or timeOut milliseconds pass. The socket field is set only by connect and
 * cleared by close, so send, reset, ready and receive need a prior successful connect.
 */
package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.internal.util.CommUtil;
import com.pax.poslink.ssl.SSLSocketClient;
import com.pax.poscomm.utils.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLConnection extends IConnection{
    protected final String ip;
    protected final int    port;
    protected final int    timeOut;

    private SSLSocketClient socket = null;

    public SSLConnection(String ip, int port, int timeOut) {
        this(ip, port, timeOut, null);
    }

    public SSLConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
        this.mLog = log;
    }

    /**
     * True only when strictly more than timeoutMillis have elapsed since startTime.
     */
    private static boolean isTimedOut(long startTime, int timeoutMillis) {
        return timeoutMillis < (System.currentTimeMillis() - startTime);
    }
    /**
     * Collects up to length bytes into recvMsg, one byte at a time while the socket reports data,
     * and returns as soon as any have arrived, so fewer than length bytes is a normal result.
     * Returns 0 for length 0, -2 (matching TIME_OUT) when nothing came within timeOut, and -1 on a
     * read error.
     */
    private int readBytes(int length, int timeOut, List<Byte> recvMsg) {
        int recvLen = 0;
        if (length == 0) {
            return length;
        }

        long recvTime = System.currentTimeMillis();
        // Polls without sleeping: each pass drains what is available, then checks whether anything
        // was collected. Example: with length 10 and 4 bytes ready, the first pass returns 4.
        while (true) {
            if (isTimedOut(recvTime, timeOut)) {
                recvLen = -2;
                break;
            }

            // Read data when it's ready
            try {
                while (ready() && recvMsg.size() < (length)) {
                    byte[] buffer = socket.read(1);
                    ArrayUtil.addByteArray(recvMsg, buffer);
                }

            } catch (Exception e) {
                getLog().exceptionLog(e);
                e.printStackTrace();
                recvLen = -1;
                break;
            }


            if (recvMsg.size() != 0) {
                recvLen = recvMsg.size();
                break;
            }
        }
        return recvLen;
    }

    @Override
    public int connect() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the default system trust store.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            sslContext.init(null, trustManagers, new SecureRandom());
            socket = new SSLSocketClient(sslContext);
            socket.connect(ip, port, timeOut);
            getLog().v("ip:" + ip + " port:" + port);
            return IConnection.CONNECTTED;
        } catch (UnknownHostException e) {
            getLog().e("Unknown Host=" + ip);
            return IP_FORMAT_ERROR;
        } catch (IOException e) {
            getLog().exceptionLog(e);
            return IConnection.CONNECT_ERROR;
        } catch (Exception e) {
            getLog().exceptionLog(e);
            return IConnection.CONNECT_ERROR;
        }
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
            // Clearing the field lets close be called again without error.
            socket = null;
        }
    }

    @Override
    public void send(String data) {

        // HttpsConnection logs the plain message itself, so logging here would record it a second
        // time in URL form.
        if (!(this instanceof HttpsConnection)) {
            getLog().v(Log.convert2Hex(data, Log.CONVERT_HEX_SEND));
        }
        byte sendBuf[] = null;
        try {
            byte[] bytes = CommUtil.getSendBuf(data);
            sendBuf = bytes;
            socket.write(sendBuf);
        } catch (IOException e) {
			Log.exceptionLog(e);
        }
    }

    @Override
    public void reset() {
        socket.reset();
    }

    @Override
    public boolean ready() {
        // Check Socket input stream has data or not
        return socket.available();
    }

    @Override
    public int receive(byte[] buf, int offset, int size) {
        // The base call has no effect beyond returning 0.
        super.receive(buf, offset, size);
        // Bytes land in recvMsg first and are then copied into buf starting at offset, so buf
        // needs room for size bytes past offset.
        List<Byte> recvMsg = new ArrayList<>(4096);
        int length = readBytes(size, timeOut, recvMsg);
         // Negative timeout or error codes pass straight to the caller, and buf is left untouched.
         if (length < 0) {
            return length;
        }
        for (int i = 0; i < recvMsg.size(); i++) {
            buf[offset + i] = recvMsg.get(i);
        }
        return length;
    }
}
