/*
 * Unless Const.DEBUG is set, replaces the key data in field group 6, item 1 of an A82 session key
 * log line with a "***:length" marker.
 */
package com.pax.poslink.log;

import com.pax.poslink.device.FieldSplitter;

/*
 * Command ID: A82 Session Key Injection
 */

public class A82SessionKeyInjectionLogFilter implements LogFilter {
    @Override
    public String filter(String cmd, String split, String logStr) {
        if (Const.DEBUG) {
            return logStr;
        }

        int groupId = 6, index = 1;
		String keyData = FieldSplitter.extractField(logStr, split, groupId, index);
        return Const.maskValue(logStr, keyData);
    }

}
