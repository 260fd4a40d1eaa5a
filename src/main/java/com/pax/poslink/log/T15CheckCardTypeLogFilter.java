/*
 * Passes fields 7, 8 and 9 to LogFilter.Const.mask one after another. Each field is read from the
 * already-masked result.
 */
package com.pax.poslink.log;

import com.pax.poslink.device.SegmentUtil;

public class T15CheckCardTypeLogFilter implements LogFilter {
    @Override
    public String filter(String cmdName, String separator, String logtext) {
        if (LogFilter.Const.DEBUG) {
            return logtext;
        }

        String result = LogFilter.Const.mask(logtext, SegmentUtil.segment(logtext, separator, 7, 1));
        result = LogFilter.Const.mask(result, SegmentUtil.segment(result, separator, 8, 1));
        // Field 9 may run into the "[03]" trailer, so it is cut at that marker before masking. The
        // trailer itself is left visible.
        String s = SegmentUtil.segment(result, separator, 9, 1);
        int i = s.indexOf("[03]");
        if (i != -1) {
            s = s.substring(0, i);
        }
        result = LogFilter.Const.mask(result, s);

        return result;
    }
}
