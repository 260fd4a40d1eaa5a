/*
 * Passes field 2 to LogFilter.Const.mask. It has no DEBUG bypass, so it masks even in debug mode.
 */
package com.pax.poslink.log;

import com.pax.poslink.device.SegmentUtil;

class Segment2LogFilter implements LogFilter {
    @Override
    public String filter(String cmdName, String separator, String logtext) {
        int startIndex = 2;
        return LogFilter.Const.mask(logtext, SegmentUtil.segment(logtext, separator, startIndex, 1));
    }
}
