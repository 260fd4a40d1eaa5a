/*
 * Maps any CommCfg, which it never reads, to the fixed channel name "tradition", so every USB
 * configuration takes the same link.
 */
package com.pax.poscomm.usb;

import com.pax.poscomm.base.ChannelHelper;
import com.pax.poscomm.config.CommCfg;

/**
 * USB goes over the host-mode link of com.pax.poscomm.usb.tradition.USB_tradition.
 */
public class USBChannelHelper implements ChannelHelper {
    @Override
    public String parseChannelName(CommCfg commCfg) {
        return "tradition";
    }
}
