/*
 * Plain TCP transport over a java.net.Socket. connect opens a new socket and caches its streams,
 * which send, ready, reset and receive then use directly, so these need a successful connect
 * first. The same timeOut in milliseconds bounds both connecting and each blocking read.
 */
package com.pax.poslink.network;

import com.pax.poslink.Log;
import com.pax.poslink.internal.util.CommUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpConnection extends IConnection {
    protected final String ip;
    protected final int    port;
    protected final int    timeOut;
    protected Socket       mSocket  = null;
    protected OutputStream wStream  = null;
    protected InputStream  rStream  = null;

    public TcpConnection(String ip, int port, int timeOut) {
        this(ip, port, timeOut, null);
    }

    public TcpConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
        this.ip = ip;
        this.port = port;
        this.timeOut = timeOut;
        this.mLog = log;
    }

    @Override
    public int connect() {
        // A new Socket is created on every call, so connecting again after close does not reuse
        // the closed socket.
        mSocket = new Socket();
        try {
            InetSocketAddress remoteaddr = new InetSocketAddress(ip, port);
            getLog().v("ip:" + ip + " port:" + port);
            mSocket.connect(remoteaddr, timeOut);
            mSocket.setSoTimeout(timeOut);
            wStream = mSocket.getOutputStream();
            rStream = mSocket.getInputStream();
            return IConnection.CONNECTTED;
        } catch (IOException e) {
            e.printStackTrace();
            return IConnection.CONNECT_ERROR;
        } catch (IllegalArgumentException e) {
            return IConnection.IP_FORMAT_ERROR;
        }
    }

    @Override
    public void close() throws IOException {
        // The streams are dropped first; mSocket stays set after it is closed.
        rStream = null;
        wStream = null;
        if (mSocket != null) {
            mSocket.close();
        }
    }

    @Override
    public void send(String data) throws IOException {
        byte sendBuf[] = CommUtil.getSendBuf(data);
        wStream.write(sendBuf);
        wStream.flush();
        // HttpConnection logs the original message before encoding, so logging is skipped here to
        // keep the URL form out of the log.
        if (!(this instanceof HttpConnection)) {
            getLog().v(Log.convert2Hex(data, Log.CONVERT_HEX_SEND));
        }
    }

    @Override
    public void reset() {
        try {
            rStream.reset();
        } catch (IOException e) {
            Log.exceptionLog(e);
        }
    }

    @Override
    public boolean ready() {
        try {
            // A non-blocking check; a stream error is logged and reported as no data.
            return rStream.available() > 0;
        } catch (IOException e) {
            Log.exceptionLog(e);
            return false;
        }
    }

    @Override
    public int receive(byte[] buf, int offset, int size) {
        super.receive(buf, offset, size);

        try {
            // Blocks for at most timeOut ms because of setSoTimeout. Returns the count read, or -1
            // at end of stream, or 0 when the read times out or fails, since the IOException is
            // logged and swallowed.
            return rStream.read(buf, offset, size);
        } catch (IOException e) {
            Log.exceptionLog(e);
        }
        return 0;
    }
}
