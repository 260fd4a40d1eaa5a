/*
 * Masks the TLV data in field group 5, item 1 of an A47 log line with a "***:length" marker.
 */
package com.pax.poslink.log;

import com.pax.poslink.device.FieldSplitter;

/**
 * Command ID: A47 Get TLV
 */

public class A47GetTLVLogFilter implements LogFilter {
    @Override
    public String filter(String cmd, String split, String logStr) {
        int groupId = 5, index = 1;
        String tlvData = FieldSplitter.extractField(logStr, split, groupId, index);
        return Const.maskValue(logStr, tlvData);
    }

}
