/*
 * Unless Const.DEBUG is set, replaces the text of field group 3, item 1 of an A18 log line with a
 * "***:length" marker.
 */
package com.pax.poslink.log;

import com.pax.poslink.device.FieldSplitter;

/*
 * Command ID: A18 Update Resource
 */

public class A18UpdateResourceLogFilter implements LogFilter {
    @Override
    public String filter(String cmd, String split, String logStr) {
        if (Const.DEBUG) {
            return logStr;
        }

        int groupId = 3, index = 1;
        String pluRecord = FieldSplitter.extractField(logStr, split, groupId, index);
        return Const.maskValue(logStr, pluRecord);
    }

}
