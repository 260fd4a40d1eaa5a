/*
 * Base type for the socket transports. connect returns one of the status codes below, and after
 * that send, ready and receive work on the open link until close.
 */
package com.pax.poslink.network;

import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

public abstract class IConnection {
    public static final int CONNECTTED      = 0;    // connected successfully
    public static final int CONNECT_ERROR   = -1;   // unsuccessful
    public static final int TIME_OUT        = -2;   // time out
    public static final int IP_FORMAT_ERROR = -3;   // IP Format Error

    protected LogStaticWrapper.ILog mLog;

    /**
     * Falls back to the shared static logger when no per-connection logger was given, so every
     * subclass constructor accepts a null log.
     */
    protected LogStaticWrapper.ILog getLog() {
        return null == mLog ? LogStaticWrapper.getLog() : mLog;
    }

    public abstract int connect() ;

    public abstract void close() throws IOException;

    public abstract void send(String data) throws IOException;

    public abstract void reset();

    public abstract boolean ready();

    /**
     * The default reads nothing and reports 0 bytes; subclasses call it first but ignore its
     * result.
     */
    public int receive(byte[] buf, int offset, int size) {
        return 0;
    }
}
