/*
 * Exchanges data over one plain TCP socket. connect opens the socket using the inherited ip, port
 * and timeOut fields and caches its two streams. write, read, ready and reset all work on those
 * cached streams, so connect must have returned 0 before any of them is called. Failures come back
 * as negative codes rather than thrown exceptions, and disconnect drops the streams and closes the
 * socket.
 */
package com.pax.poscomm.net.tcp;

import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.constant.CommConst;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.net.NetChannel;
import com.pax.poscomm.net.utils.NETUtils;
import com.pax.poscomm.utils.CommLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NET_tcp extends NetChannel {

    public Socket    mSocket    = null;

    public OutputStream    wStream    = null;
    public InputStream rStream = null;

    public NET_tcp(CommCfg commCfg) {
        super(commCfg);
    }

    @Override
    public int connect() {
        int ret = 0;
        CommLog.d(getCommCfgStr(commCfg));
        mSocket = new Socket();
        try {
            InetSocketAddress endPoint = new InetSocketAddress(ip, port);
            // The same timeOut limits both the connect and, through setSoTimeout, every later
            // blocking read; a read that waits too long then fails with an IOException.
            mSocket.connect(endPoint, timeOut);
            mSocket.setSoTimeout(timeOut);

            wStream = mSocket.getOutputStream();
            rStream = mSocket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            ret = NETUtils.getFriendlyErrorCode(e, -50);
        } catch (IllegalArgumentException e) {
            // Reached when the port is outside 0 to 65535 or the timeout is negative.
            ret = -13;
        }

        return ret;
    }

    @Override
    public void disconnect() {
        // Closing the socket below also closes both of its streams.
        rStream = null;
        wStream = null;
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                CommLog.e(e.getMessage());
            }
        }
    }

    @Override
    public int read(CommResponse commResponse) {
        int ret = 0;
        int num;
        try {
            // Returns the count of bytes stored at the start of the receive buffer, at most
            // getRecvLength(), or -1 at end of stream. A read timeout or other IOException yields
            // a negative code whose fallback is -200.
            num = rStream.read(commResponse.getRecvBuffer(), 0, commResponse.getRecvLength());
        } catch (IOException e) {
            CommLog.exceptionLog(e);
            ret = NETUtils.getFriendlyErrorCode(e, -200);
            return ret;
        }

        return num;
    }

    @Override
    public boolean ready() {
        boolean bool = false;

        try {
            if (rStream.available() > 0) {
                bool = true;
            }
        } catch (IOException e) {
            CommLog.exceptionLog(e);
            bool = false;
        }
        return bool;
    }

    @Override
    public void reset() {
        if (rStream.markSupported()) {
            try {
                rStream.reset();
            } catch (IOException e) {
                CommLog.exceptionLog(e);
            }
        }
    }

    @Override
    public int write(CommRequest commRequest) {
        int ret = 0;
        String data = commRequest.getData();
        try {
            // The whole string is encoded with the shared send charset and flushed at once. 0
            // means sent; a failure yields a negative code whose fallback is -150.
            wStream.write(data.getBytes(CommConst.SEND_BYTE_TO_STRING_CHARSET));
            wStream.flush();
        } catch (IOException e) {
            CommLog.exceptionLog(e);
            ret = NETUtils.getFriendlyErrorCode(e, -150);
        }

        return ret;
    }
}
