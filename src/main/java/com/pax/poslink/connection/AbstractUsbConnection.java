/*
 * Base for byte-level links: syncRead passes straight to realRead, and syncWrite encodes the
 * string with CommUtil.getSendBuf before realSend.
 */
package com.pax.poslink.connection;

import com.pax.poslink.internal.util.CommUtil;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public abstract class AbstractUsbConnection implements INormalConnection {
    /**
     * Returned by reads that time out with nothing read.
     */
    public static final int TIME_OUT_ERROR = -2;

    public AbstractUsbConnection() {
        new ScheduledThreadPoolExecutor(1);
    }

    @Override
    public int syncRead(byte[] buf, int lenToRead, int timeoutMillis) {
        return realRead(buf, lenToRead, timeoutMillis);
    }

    @Override
    public int syncWrite(String msg, int unused) {
        try {
            // Any exception from encoding or sending is printed and returned as UNSUPPORT_CHARSET
            // instead of propagating.
            byte[] tmp = CommUtil.getSendBuf(msg);
            return realSend(tmp, unused);
        } catch (Exception e) {
            e.printStackTrace();
            return UNSUPPORT_CHARSET;
        }
    }

    protected abstract int realSend(byte[] buf, int timeoutMills);

    protected abstract int realRead(byte[] buf, int lenToRead, int timeoutMills);

}
