/*
 * Takes field 3 of the text before the first "[03]".
 */
package com.pax.poslink.log;

import com.pax.poslink.device.SegmentUtil;

public class P02LogFilter implements LogFilter {
    @Override
    public String filter(String cmdName, String separator, String logtext) {
        if (LogFilter.Const.DEBUG) {
            return logtext;
        }

        String last = SegmentUtil.segment(logtext, "[03]", 0, 1);
        String idno = SegmentUtil.segment(last, separator, 3, 1);
        if (idno.isEmpty()) {
            return logtext;
        }
        // Every occurrence of the value in the whole text is replaced with "***", not only the one
        // in field 3.
        return logtext.replace(idno, "***");
    }
}
