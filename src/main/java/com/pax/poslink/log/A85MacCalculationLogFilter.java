/*
 * Unless Const.DEBUG is set, masks two fields of an A85 log line: the file path in group 5, then
 * the file data in group 6. The file data is read from the string after the path was already
 * masked, and each field becomes "***:length".
 */
package com.pax.poslink.log;

import com.pax.poslink.device.FieldSplitter;

/**
 * 	Command ID: A85 MAC Calculation
 * */

public class A85MacCalculationLogFilter implements LogFilter {

    @Override
    public String filter(String cmd, String split, String logStr) {
        if(Const.DEBUG){
            return logStr;
        }

        String maskedStr = logStr;
        int groupId = 5, index = 1;
        String filePath = FieldSplitter.extractField(maskedStr, split, groupId, index);
        maskedStr = Const.maskValue(maskedStr, filePath);

        groupId = 6;
        String fileData = FieldSplitter.extractField(maskedStr, split, groupId, index);
        maskedStr = Const.maskValue(maskedStr, fileData);

        return maskedStr;
    }

}
