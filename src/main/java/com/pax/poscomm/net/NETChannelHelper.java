/*
 * Maps a network type to its channel name, its lower-case form.
 */
package com.pax.poscomm.net;

import com.pax.poscomm.base.ChannelHelper;
import com.pax.poscomm.config.CommCfg;

/**
 * Each network type has its own channel: "TCP" is com.pax.poscomm.net.tcp.NET_tcp, and so on.
 */
public class NETChannelHelper implements ChannelHelper {
    @Override
    public String parseChannelName(CommCfg commCfg) {
        // For example, "HTTPS" gives "https"; the implementation lookup uses this name.
        return commCfg.getType().toLowerCase();
    }
}
