/*
 * Maps a configuration to the name of the channel implementation for its comm type.
 */
package com.pax.poscomm.base;

import com.pax.poscomm.config.CommCfg;

/**
 * Chooses the channel (implementation) name of a comm type for a configuration.
 */
public interface ChannelHelper {
    String parseChannelName(CommCfg commCfg);
}
