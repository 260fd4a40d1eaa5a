/*
 * Wraps a TimeZone together with a GMT offset label computed once at construction. Instances serve
 * as entries of the supported zone list and as labels such as GMT+02:00 Europe/Kiev.
 */
package com.velmeren.isskit.Helpers;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneInfo {
    private final TimeZone mTimeZone;
    private final String mOffsetString;

    /**
     * Returns the formatted time zone name, to ease searching.
     *
     * @param timeZone The {@link TimeZone} to get the name from.
     * @return The formatted time zone name, e.g. GMT+02:00 Europe/Kiev
     */
    public static String getFormattedTimeZoneName(TimeZone timeZone) {
        return String.format("%s %s", getOffsetString(timeZone), timeZone.getID());
    }

    private static String getOffsetString(TimeZone timeZone) {
        TimeZone tz = timeZone;
        Calendar cal = GregorianCalendar.getInstance(tz);
        // Uses the offset at the current instant, so daylight saving is included. For -12,600,000
        // ms the hours are 3 after abs, and -210 % 60 is -30, giving GMT-03:30.
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

        String offsetPrefix = offsetInMillis >= 0 ? "+" : "-";
        return String.format("GMT%s%s", offsetPrefix, String.format(Locale.US,"%02d:%02d", Math.abs(offsetInMillis/3600000), Math.abs((offsetInMillis/60000) % 60)));
    }

    TimeZoneInfo(TimeZone timeZone) {
        mTimeZone = timeZone;

        // The label is fixed here, so an instance keeps the offset from its creation time even
        // after a daylight saving change.
        mOffsetString = getOffsetString();
    }

    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    /**
     * Getter for GMT offset
     *
     * @return GMT offset in {@link String} format.
     */
    private String getOffsetString() {
        String ret = mOffsetString;

        return ret != null ? ret : getOffsetString(getTimeZone());
    }

    @Override
    public String toString() {
        return String.format("%s %s", getOffsetString(), getTimeZone().getID());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TimeZoneInfo) {
            // Equality depends only on the wrapped TimeZone, not on the cached label.
            return ((TimeZoneInfo) obj).getTimeZone().equals(getTimeZone());
        }

        return false;
    }
}
