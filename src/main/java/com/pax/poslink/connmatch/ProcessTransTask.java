/*
 * Treats two sessions as clashing when they address the same device. The types must be equal
 * first. AIDL, USB and BT then clash on type alone, socket types also need the same destination IP
 * and port, and UART needs the same serial port.
 */
package com.pax.poslink.connmatch;

import com.pax.poslink.CommSetting;

import java.util.Arrays;
import java.util.List;

public class ProcessTransTask extends BaseCommSettingMatcher {
    private final static List<String> nonSocketTypes = Arrays.asList(CommSetting.AIDL, CommSetting.USB, CommSetting.BT);

    @Override
    public boolean isCompatible(CommandQueue.CommSession thisSession, CommandQueue.CommSession earlierSession) {
        if (thisSession == null || earlierSession == null) {
            return false;
        }
        CommSetting thisSetting = thisSession.getSetting();
        CommSetting earlierSetting = earlierSession.getSetting();

        String thisType = thisSetting.getType();
        String earlierType = earlierSetting.getType();
        if (!thisType.equals(earlierType)) {
            return false;
        }
        if (super.isCompatible(thisSession, earlierSession)) {
            return true;
        }

        if (nonSocketTypes.contains(thisType)) {
            return true;
        }

        if (socketTypes.contains(thisType)) {
            // Example: two TCP sessions to the same IP but on ports 10009 and 10010 do not clash
            // and may run side by side.
            return thisSetting.getDestIP().equals(earlierSetting.getDestIP()) && thisSetting.getDestPort().equals(earlierSetting.getDestPort());
        } else if (CommSetting.UART.equals(thisType)) {
            return thisSetting.getSerialPort().equals(earlierSetting.getSerialPort());
        }

        // Any other type counts as no clash, even when both sides have that same type.
        return false;
    }
}
