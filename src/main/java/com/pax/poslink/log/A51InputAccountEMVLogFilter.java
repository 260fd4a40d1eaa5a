/*
 * Unless Const.DEBUG is set, masks the sensitive fields of an A51 Input Account EMV log line one
 * group at a time, reading each group from the string as masked so far. Most groups become a
 * "***:length" marker, and group 9 keeps its first six and last four characters. Groups 22 and 28
 * are split further on [1f]; their leading sub-fields are masked, and then the whole group text is
 * put back.
 */
package com.pax.poslink.log;

import com.pax.poslink.device.FieldSplitter;

/**
 * Command ID: A51 Input Account EMV
 */

public class A51InputAccountEMVLogFilter implements LogFilter {

    /**
     * Literal text that separates the sub-fields inside groups 22 and 28.
     */
    public static final String US_SEPARATOR = "[1f]";

    @Override
    public String filter(String cmd, String split, String logStr) {
        if (Const.DEBUG) {
            return logStr;
        }

        String maskedStr = logStr;
        int groupId = 6, index = 1;
        String refNo = FieldSplitter.extractField(maskedStr, split, groupId, index);
        maskedStr = Const.maskValue(maskedStr, refNo);

        groupId = 7;
        String transNo = FieldSplitter.extractField(maskedStr, split, groupId, index);
        maskedStr = Const.maskValue(maskedStr, transNo);

        groupId = 8;
        String acctNo = FieldSplitter.extractField(maskedStr, split, groupId, index);
        maskedStr = Const.maskValue(maskedStr, acctNo);

        groupId = 9;
        String value = FieldSplitter.extractField(maskedStr, split, groupId, index);
        // Group 9 goes through maskMiddle instead of a length marker, so a 16-character value such
        // as 1234567890123456 is logged as 123456******3456.
        maskedStr = Const.replaceValue(maskedStr, value, Const.maskMiddle(value));

        groupId = 12;
        String approvalCode = FieldSplitter.extractField(maskedStr, split, groupId, index);
        maskedStr = Const.maskValue(maskedStr, approvalCode);

        groupId = 13;
        String issuerResultCode = FieldSplitter.extractField(maskedStr, split, groupId, index);
        maskedStr = Const.maskValue(maskedStr, issuerResultCode);

        groupId = 14;
        String arpcData = FieldSplitter.extractField(maskedStr, split, groupId, index);
        maskedStr = Const.maskValue(maskedStr, arpcData);

        groupId = 19;
        String cvmResult = FieldSplitter.extractField(maskedStr, split, groupId, index);
        maskedStr = Const.maskValue(maskedStr, cvmResult);

        groupId = 20;
        String posEntryMode = FieldSplitter.extractField(maskedStr, split, groupId, index);
        maskedStr = Const.maskValue(maskedStr, posEntryMode);

        groupId = 21;
        String eci = FieldSplitter.extractField(maskedStr, split, groupId, index);
        maskedStr = Const.maskValue(maskedStr, eci);

        // sub fields are read from the unmasked group and masked in a copy
        groupId = 22;
        String mapMessage = FieldSplitter.extractField(maskedStr, split, groupId, index);
        String maskedMessage = mapMessage;
        int subIndex = 1;
        // subIndex++ hands out 1, 2 and then 3, so the first three sub-fields of group 22 are
        // masked; any later sub-fields stay readable.
        String name = FieldSplitter.extractField(mapMessage, US_SEPARATOR, subIndex++, 1);
        maskedMessage = Const.maskValue(maskedMessage, name);
        String track1Data = FieldSplitter.extractField(mapMessage, US_SEPARATOR, subIndex++, 1);
        maskedMessage = Const.maskValue(maskedMessage, track1Data);
        String track2Data = FieldSplitter.extractField(mapMessage, US_SEPARATOR, subIndex, 1);
        maskedMessage = Const.maskValue(maskedMessage, track2Data);
        // The original group text is swapped for the masked copy through replaceFirst, which
        // changes the first place that text occurs in the line.
        maskedStr = Const.replaceValue(maskedStr, mapMessage, maskedMessage);

        groupId = 28;
        mapMessage = FieldSplitter.extractField(maskedStr, split, groupId, index);
        maskedMessage = mapMessage;
        // Group 28 reads sub-field positions 0 and 1, using the same copy-and-swap steps as group
        // 22.
        subIndex = 0;
        String tagDataStr1 = FieldSplitter.extractField(mapMessage, US_SEPARATOR, subIndex++, 1);
        maskedMessage = Const.maskValue(maskedMessage, tagDataStr1);
        String tagDataStr2 = FieldSplitter.extractField(mapMessage, US_SEPARATOR, subIndex, 1);
        maskedMessage = Const.maskValue(maskedMessage, tagDataStr2);
        maskedStr = Const.replaceValue(maskedStr, mapMessage, maskedMessage);

        return maskedStr;
    }
}
