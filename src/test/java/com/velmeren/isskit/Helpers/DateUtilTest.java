/*
 * Tests DateUtil's static date helpers with its time zone fixed. The zone is shared by every
 * DateUtil call, so setUp sets it before each test and tearDown puts back the JVM default. date()
 * builds its dates in the same zone, so local midnights and day ends compare exactly.
 */
package com.velmeren.isskit.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The date rules that DateUtil's callers rely on, in a fixed time zone.
 */
public class DateUtilTest {
    private static final TimeZone ZONE = TimeZone.getTimeZone("America/New_York");

    @Before
    public void setUp() {
        DateUtil.updateTimeZone(ZONE);
    }

    @After
    public void tearDown() {
        DateUtil.updateTimeZone(TimeZone.getDefault());
    }

    /**
     * clear() zeroes the seconds, the milliseconds and every field not set, so each date is exact
     * to the minute. The month is counted from 0, hence the Calendar constants.
     */
    private static Date date(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(ZONE);
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTime();
    }

    @Test
    public void differenceIsFirstMinusSecondTruncated() {
        Date opening = date(2026, Calendar.MARCH, 2, 9, 0);
        // Company hours: before opening is negative, the opening second itself is not.
        assertEquals(-1, DateUtil.dateDifference(date(2026, Calendar.MARCH, 2, 8, 59), opening, TimeUnit.MINUTES));
        // 8:59 minus 9:00 is minus 60 seconds, which gives -1 minute; the same date twice gives 0,
        // not a sign of any kind.
        assertEquals(0, DateUtil.dateDifference(opening, opening, TimeUnit.SECONDS));
        // DB maintenance: 23 hours are less than one day.
        assertEquals(0, DateUtil.dateDifference(date(2026, Calendar.MARCH, 3, 8, 0), opening, TimeUnit.DAYS));
        // The one-date form is the time passed since the date.
        assertEquals(2, DateUtil.dateDifference(new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(2) - 500), TimeUnit.MINUTES));
    }

    @Test
    public void dayBoundsAndSameDay() {
        Date noon = date(2026, Calendar.MARCH, 8, 12, 30);
        assertEquals(date(2026, Calendar.MARCH, 8, 0, 0), DateUtil.beginningOfDay(noon));
        // The end of a day is the last millisecond before the next midnight.
        assertEquals(date(2026, Calendar.MARCH, 9, 0, 0).getTime() - 1, DateUtil.endOfDay(noon).getTime());
        // 12:30 is 750 minutes, or 45,000,000 ms, after midnight.
        assertEquals(TimeUnit.MINUTES.toMillis(12 * 60 + 30), DateUtil.millisSinceBeginningOfDay(noon));
        assertTrue(DateUtil.isOnTheSameDay(date(2026, Calendar.MARCH, 8, 0, 1), date(2026, Calendar.MARCH, 8, 23, 59)));
        // One minute apart, across midnight, is not the same day.
        assertFalse(DateUtil.isOnTheSameDay(date(2026, Calendar.MARCH, 8, 23, 59), date(2026, Calendar.MARCH, 9, 0, 0)));
    }

    @Test
    public void weekAndMonthSpans() {
        Date wednesday = date(2026, Calendar.MARCH, 4, 15, 0);
        Date weekStart = DateUtil.beginningOfWeek(wednesday);
        assertEquals(0, DateUtil.millisSinceBeginningOfDay(weekStart));
        // Whatever weekday the week starts on, it starts at a midnight not after the given date
        // and ends at the end of the sixth day after its start, which makes seven days in all.
        assertEquals(DateUtil.endOfDay(DateUtil.addDaysToDate(weekStart, 6)), DateUtil.endOfWeek(wednesday));
        assertFalse(weekStart.after(wednesday));
        assertEquals(date(2026, Calendar.FEBRUARY, 1, 0, 0), DateUtil.beginningOfMonth(date(2026, Calendar.FEBRUARY, 17, 10, 0)));
        // The month end is found across a 28-day month: it is the last millisecond before the next
        // month's first midnight.
        assertEquals(date(2026, Calendar.MARCH, 1, 0, 0).getTime() - 1, DateUtil.endOfMonth(date(2026, Calendar.FEBRUARY, 17, 10, 0)).getTime());
    }

    @Test
    public void unixTimestampIsInSeconds() {
        // 1700000000123 ms becomes 1700000000 seconds; the 123 ms are dropped, not rounded.
        assertEquals(1700000000L, DateUtil.unixTimestamp(new Date(1700000000123L)));
    }

    @Test
    public void dateOfBirthMustLieBeforeToday() {
        // A date of birth must lie before today: null and today's midnight are rejected, and
        // yesterday's midnight is accepted.
        assertFalse(DateUtil.isValidDoB(null));
        assertFalse(DateUtil.isValidDoB(DateUtil.beginningOfDay()));
        assertTrue(DateUtil.isValidDoB(DateUtil.addDaysToDate(DateUtil.beginningOfDay(), -1)));
    }
}
