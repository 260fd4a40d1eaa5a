/*
 * Unless Const.DEBUG is set, masks the data text in field group 5, item 1 of an A89 log line with
 * a "***:length" marker.
 */
package com.pax.poslink.log;

import com.pax.poslink.device.FieldSplitter;

/**
 * Command ID: A89 Increase KSN
 */

public class A89IncreaseKSNLogFilter implements LogFilter {
	@Override
	public String filter(String cmd, String split, String logStr) {
		if(Const.DEBUG){
			return logStr;
		}

		int groupId = 5, index = 1;
		String dataText = FieldSplitter.extractField(logStr, split, groupId, index);
		return Const.maskValue(logStr, dataText);
	}

}
