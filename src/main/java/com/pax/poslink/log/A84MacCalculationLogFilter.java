/*
 * Unless Const.DEBUG is set, masks the MAC input text in field group 2, item 1 of an A84 log line
 * with a length marker.
 */
package com.pax.poslink.log;

import com.pax.poslink.device.FieldSplitter;

/**
 * Command ID: A84 MAC Calculation
 */

public class A84MacCalculationLogFilter implements LogFilter {

	@Override
	public String filter(String cmd, String split, String logStr) {
		if(Const.DEBUG){
			return logStr;
		}

		int groupId = 2, index = 1;
		String text = FieldSplitter.extractField(logStr, split, groupId, index);
		return Const.maskValue(logStr, text);
	}
}
