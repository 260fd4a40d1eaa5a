/*
 * Widens ICommProxy with the extra methods a channel needs to serve as a proxy's back end.
 */
package com.pax.poscomm.base.connection;

import com.pax.poscomm.base.ICommProxy;
import com.pax.poscomm.config.CommCfg;

/**
 * One channel implementation: besides open, send, receive and close, it tells whether data is
 * waiting, drops unread data, and takes a changed configuration.
 */
public interface ConnectImpl extends ICommProxy {
    boolean ready();

    void reset();

    void updateConfig(CommCfg commCfg);
}
