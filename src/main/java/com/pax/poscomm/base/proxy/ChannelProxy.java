/*
 * Forwards every operation to a channel implementation that ProxyUtils picks once, in the
 * constructor, from the first config. Later configs reach that same implementation through
 * updateConfig; the implementation is never replaced. Subclasses only choose the comm type and
 * pass the config to this constructor.
 */
package com.pax.poscomm.base.proxy;

import com.pax.poscomm.base.connection.ConnectImpl;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.utils.ProxyUtils;

/**
 * A comm type's proxy over the channel implementation that the type's ChannelHelper names
 * (loaded through ProxyUtils.getConnectImpl); every call goes on to that channel.
 */
public abstract class ChannelProxy implements Proxy2 {
    private CommCfg commCfg;
    private final ConnectImpl commImpl;

    protected ChannelProxy(CommCfg commCfg) {
        this.commCfg = commCfg;
        // The implementation is fixed at construction; updating the type in a later config does
        // not load another implementation.
        commImpl = ProxyUtils.getConnectImpl(commCfg);
    }

    @Override
    public ConnectImpl getCommImpl() {
        return commImpl;
    }

    @Override
    public int connect() {
        return commImpl.connect();
    }

    @Override
    public void disconnect() {
        commImpl.disconnect();
    }

    @Override
    public int read(CommResponse commResponse) {
        return commImpl.read(commResponse);
    }

    @Override
    public int write(CommRequest commRequest) {
        return commImpl.write(commRequest);
    }

    @Override
    public boolean ready() {
        return commImpl.ready();
    }

    @Override
    public void reset() {
        commImpl.reset();
    }

    @Override
    public void updateConfig(CommCfg commCfg) {
        // The new config is kept even without an implementation, so getCommCfg always returns the
        // latest one given.
        this.commCfg = commCfg;
        // Only this method checks for a missing implementation; every other call uses commImpl
        // directly.
        if (commImpl != null) {
            commImpl.updateConfig(commCfg);
        }
    }

    @Override
    public CommCfg getCommCfg() {
        return commCfg;
    }
}
