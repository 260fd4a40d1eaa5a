/*
 * Unless Const.DEBUG is set, hides the PIN block in field group 2, item 1 of an A28 log line
 * behind a "***:length" marker.
 */
package com.pax.poslink.log;

import com.pax.poslink.device.FieldSplitter;

/**
 * Command ID: A28 Get PIN Block
 */

public class A28GetPinBlockLogFilter implements LogFilter {
    @Override
    public String filter(String cmd, String split, String logStr) {
        if (Const.DEBUG) {
            return logStr;
        }

        int groupId = 2, index = 1;
        String pinBlock = FieldSplitter.extractField(logStr, split, groupId, index);
        return Const.maskValue(logStr, pinBlock);
    }

}
