/*
 * Unless Const.DEBUG is set, masks the encrypted track 2 data, the PIN block and the KSN held in
 * groups 8, 9 and 10 of an A41 log line. Each step reads its group from the string as masked so
 * far and replaces that text with a "***:length" marker.
 */
package com.pax.poslink.log;

import com.pax.poslink.device.FieldSplitter;

/**
 * Command ID: A41 Authorize card
 */

public class A41AuthorizeCardLogFilter implements LogFilter {
    @Override
    public String filter(String cmd, String split, String logStr) {
        if (Const.DEBUG) {
            return logStr;
        }

        String maskedStr = logStr;
        int groupId = 8, index = 1;
        String track2EnData = FieldSplitter.extractField(maskedStr, split, groupId, index);
        maskedStr = Const.maskValue(maskedStr, track2EnData);

        groupId = 9;
        String pinBlock = FieldSplitter.extractField(maskedStr, split, groupId, index);
        maskedStr = Const.maskValue(maskedStr, pinBlock);

        groupId = 10;
        String ksn = FieldSplitter.extractField(maskedStr, split, groupId, index);
        maskedStr = Const.maskValue(maskedStr, ksn);

        return maskedStr;
    }
}
