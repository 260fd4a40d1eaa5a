/*
 * Network proxy; ChannelProxy does the work of choosing the channel and forwarding calls.
 */
package com.pax.poscomm.net;

import com.pax.poscomm.base.proxy.ChannelProxy;
import com.pax.poscomm.config.CommCfg;

/**
 * Proxy of the network types (TCP, SSL, HTTP, HTTPS), over the channel of the same name.
 */
public class NETProxy extends ChannelProxy {
    public NETProxy(CommCfg commCfg) {
        super(commCfg);
    }
}
