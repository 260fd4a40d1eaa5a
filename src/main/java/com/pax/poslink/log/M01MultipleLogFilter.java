/*
 * When field 1 is "M01", fields 1 to 4 are kept unmasked and masking starts at field 5.
 */
package com.pax.poslink.log;

import com.pax.poslink.device.SegmentUtil;
import com.pax.poslink.internal.util.HexUtil;

// Masks the fields of an M01 message.
public class M01MultipleLogFilter implements LogFilter {
    @Override
    public String filter(String cmdName, String separator, String logtext) {
        if (LogFilter.Const.DEBUG) {
            return logtext;
        }

        int segmentCount = HexUtil.countOccurrences(logtext, separator);
        int start = 1;
        String check = SegmentUtil.segment(logtext, separator, 1, 1);
        // Example: with "M01" in field 1 and eight separators, the loop masks fields 5, 6 and 7,
        // and the final field is masked through the "[03]" step below.
        if ("M01".equals(check)) {
            start = 5;
        }

        String result = logtext;
        for (int i = start; i < segmentCount; i++) {
            result = LogFilter.Const.mask(result, SegmentUtil.segment(result, separator, i, 1));
        }

        int lastIndex = result.lastIndexOf(separator);
        if (lastIndex != -1) {
            int index = result.lastIndexOf("[03]");
            if (index != -1 && index > lastIndex) {
                result = LogFilter.Const.mask(result, result.substring(lastIndex + separator.length(), index));
            }
        }

        return result;
    }
}
