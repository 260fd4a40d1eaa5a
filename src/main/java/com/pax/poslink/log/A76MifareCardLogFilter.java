/*
 * Unless Const.DEBUG is set, masks the block data in field group 4, item 1 of an A76 Mifare log
 * line with a "***:length" marker.
 */
package com.pax.poslink.log;

import com.pax.poslink.device.FieldSplitter;

/**
 * Command ID: A76 Mifare Card
 */

public class A76MifareCardLogFilter implements LogFilter {
    @Override
    public String filter(String cmd, String split, String logStr) {
        if (Const.DEBUG) {
            return logStr;
        }

        int groupId = 4, index = 1;
        String block = FieldSplitter.extractField(logStr, split, groupId, index);
        return Const.maskValue(logStr, block);
    }
}
