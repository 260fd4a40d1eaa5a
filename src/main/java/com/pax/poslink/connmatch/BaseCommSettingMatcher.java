/*
 * Base rule for whether two queued communication sessions clash; this default reports no clash,
 * and it shares the socket connection types with subclasses.
 */
package com.pax.poslink.connmatch;

import com.pax.poslink.CommSetting;

import java.util.Arrays;
import java.util.List;

public abstract class BaseCommSettingMatcher {
    protected final static List<String> socketTypes = Arrays.asList(CommSetting.TCP, CommSetting.SSL, CommSetting.HTTP, CommSetting.HTTPS);

    public boolean isCompatible(CommandQueue.CommSession thisSession, CommandQueue.CommSession earlierSession) {
        return false;
    }
}
