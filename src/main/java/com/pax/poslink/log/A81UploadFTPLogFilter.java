/*
 * Unless Const.DEBUG is set, hides the password in field group 5, item 1 of an A81 log line behind
 * a "***:length" marker.
 */
package com.pax.poslink.log;

import com.pax.poslink.device.FieldSplitter;

/**
 * 	Command ID: A81 Upload FTP
 * */

public class A81UploadFTPLogFilter implements LogFilter {
	@Override
	public String filter(String cmd, String split, String logStr) {
		if(Const.DEBUG){
			return logStr;
		}

		int groupId = 5, index = 1;
		String passwd = FieldSplitter.extractField(logStr, split, groupId, index);
		return Const.maskValue(logStr, passwd);
	}

}
