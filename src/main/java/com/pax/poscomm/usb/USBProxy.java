/*
 * Adds no behaviour; construction only hands the configuration to ChannelProxy.
 */
package com.pax.poscomm.usb;

import com.pax.poscomm.base.proxy.ChannelProxy;
import com.pax.poscomm.config.CommCfg;

/**
 * Proxy of the USB type, over the USB channel.
 */
public class USBProxy extends ChannelProxy {
    public USBProxy(CommCfg commCfg) {
        super(commCfg);
    }
}
