/*
 * Adds access to the channel implementation behind a proxy.
 */
package com.pax.poscomm.base.proxy;

import com.pax.poscomm.base.connection.ConnectImpl;

/**
 * A comm type's proxy: the caller's handle, backed by the channel implementation it chose
 * (null when none is available).
 */
public interface Proxy2 extends ConnectImpl {
    ConnectImpl getCommImpl();
}
