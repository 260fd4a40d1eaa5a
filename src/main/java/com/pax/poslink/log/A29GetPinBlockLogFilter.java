/*
 * Unless Const.DEBUG is set, masks two fields of an A29 log line in turn: the PIN block in group
 * 5, then the KSN in group 6. Each is replaced by a "***:length" marker, and the second is read
 * from the already masked string.
 */
package com.pax.poslink.log;

import com.pax.poslink.device.FieldSplitter;

/*
 * Command ID: A29 Get PIN Block
 */

public class A29GetPinBlockLogFilter implements LogFilter {
    @Override
    public String filter(String cmd, String split, String logStr) {
        if (Const.DEBUG) {
            return logStr;
        }

        String maskedStr = logStr;
        int groupId = 5, index = 1;
        String pinBlock = FieldSplitter.extractField(maskedStr, split, groupId, index);
        maskedStr = Const.maskValue(maskedStr, pinBlock);

        groupId = 6;
        String ksn = FieldSplitter.extractField(maskedStr, split, groupId, index);
        maskedStr = Const.maskValue(maskedStr, ksn);

        return maskedStr;
    }
}
