/*
 * Passes field 5 to LogFilter.Const.mask, with no DEBUG bypass.
 */
package com.pax.poslink.log;

import com.pax.poslink.device.SegmentUtil;

class Segment5LogFilter implements LogFilter {
    @Override
    public String filter(String cmdName, String separator, String logtext) {
        return LogFilter.Const.mask(logtext, SegmentUtil.segment(logtext, separator, 5, 1));
    }
}
