/*
 * Replaces field 4, counted from the first "P05" up to the next "[03]", with "***" wherever it
 * occurs. This happens only when the value is longer than four characters.
 */
package com.pax.poslink.log;

import com.pax.poslink.device.SegmentUtil;

public class P05LogFilter implements LogFilter {
    @Override
    public String filter(String cmdName, String separator, String logtext) {
        if (LogFilter.Const.DEBUG) {
            return logtext;
        }

        String cmd = "P05";
        int idx = logtext.indexOf(cmd);
        // The cut ends at the first "[03]" after "P05", so fields beyond that marker are not
        // counted.
        String p05 = logtext.substring(0, idx + logtext.substring(idx).indexOf("[03]"));
        String idno = SegmentUtil.segment(p05.substring(p05.indexOf(cmd)), separator, 4, 1);

        return idno.length() > 4 ? logtext.replace(idno, "***") : logtext;
    }
}
