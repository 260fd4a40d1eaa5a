/*
 * Unless Const.DEBUG is set, replaces the ARQC data in field group 28, item 1 of an A50 log line
 * with a "***:length" marker. No other group of the line is changed.
 */
package com.pax.poslink.log;

import com.pax.poslink.device.FieldSplitter;

/**
 * Command ID: A50 Input Account EMV
 */

public class A50InputAccountEMVLogFilter implements LogFilter {

    public static final String US_SEPARATOR = "[1f]";

    @Override
    public String filter(String cmd, String split, String logStr) {
        if (Const.DEBUG) {
            return logStr;
        }

        int groupId = 28, index = 1;
        String arqcData = FieldSplitter.extractField(logStr, split, groupId, index);
        return Const.maskValue(logStr, arqcData);
    }

}
