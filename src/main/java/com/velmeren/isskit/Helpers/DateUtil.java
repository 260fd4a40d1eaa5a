/*
 * Builds start-of-day, end-of-day, week and month boundaries, does calendar-field arithmetic, and
 * compares and measures dates. Every Calendar comes from the private getCalendar, which reads the
 * shared sTimeZone under the class lock, so a zone given to updateTimeZone applies to every later
 * call on any thread. The boundary methods build on one another: week and month starts first cut
 * the date to midnight, and endOfWeek and endOfMonth finish through endOfDay. Each call works on a
 * new Calendar and returns a new Date, so the Date passed in is never changed.
 */
package com.velmeren.isskit.Helpers;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date arithmetic in the app's time zone (the device's, until updateTimeZone sets another).
 */
public class DateUtil {
    /**
     * Shared by all callers, and read and written only inside the synchronized methods.
     */
    private static TimeZone sTimeZone = TimeZone.getDefault();

    /**
     * Synchronized with getCalendar, so calendars created after this call use the new zone; a null
     * zone keeps the current one.
     */
    public static synchronized void updateTimeZone(TimeZone timeZone) {
        if (timeZone != null) {
            sTimeZone = timeZone;
        }
    }

    /**
     * Calendar.getInstance returns a new instance each time, so callers can set and add fields
     * without affecting each other.
     */
    private static synchronized Calendar getCalendar() {
        return Calendar.getInstance(sTimeZone);
    }

    public static Calendar getCalendar(Date date) {
        Calendar calendar = getCalendar();
        calendar.setTime(date);
        return calendar;
    }

    public static Date now() {
        return new Date();
    }

    public static java.sql.Date sqlNow() {
        return new java.sql.Date(timeInMillis());
    }

    public static long timeInMillis() {
        return System.currentTimeMillis();
    }

    public static java.sql.Date toSqlDate(Date date) {
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    /**
     * Seconds since 1970-01-01 UTC.
     */
    public static long unixTimestamp(Date date) {
        // TimeUnit division truncates toward zero: 1,999 ms gives 1, and -1,999 ms gives -1.
        return TimeUnit.MILLISECONDS.toSeconds(date.getTime());
    }

    /**
     * Calendar.DAY_OF_WEEK of today: 1 for Sunday to 7 for Saturday.
     */
    public static int dayOfWeek() {
        // Read in sTimeZone, which need not be the device's zone.
        return getCalendar().get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Calendar.add carries overflow into larger fields and clamps smaller ones: Jan 31 plus 1 day
     * is Feb 1, and Feb 29 plus 1 year is Feb 28.
     */
    private static Date add(Date date, int field, int amount) {
        Calendar calendar = getCalendar(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static Date addYearsToDate(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /**
     * Moves the calendar date but keeps the clock time, so a day that crosses a daylight-saving
     * change spans 23 or 25 hours rather than 24.
     */
    public static Date addDaysToDate(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addHoursToDate(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    public static Date addMinutesToDate(Date date, int minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    public static Date addSecondsToDate(Date date, int seconds) {
        return add(date, Calendar.SECOND, seconds);
    }

    /**
     * Plain millisecond arithmetic on the instant, with no calendar or time zone involved.
     */
    public static Date addMillisToDate(Date date, long millis) {
        return new Date(date.getTime() + millis);
    }

    public static Date beginningOfDay() {
        return beginningOfDay(now());
    }

    /**
     * Cuts the date to midnight in sTimeZone, so the same instant can fall on different days in
     * different zones.
     */
    public static Date beginningOfDay(Date date) {
        Calendar calendar = getCalendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date endOfDay() {
        return endOfDay(now());
    }

    /**
     * The last millisecond of the date's day.
     */
    public static Date endOfDay(Date date) {
        Calendar calendar = getCalendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * The beginning of the first day of the date's week (the locale's first weekday).
     */
    public static Date beginningOfWeek(Date date) {
        // Starting from midnight leaves only whole days to step back, so the result is also a
        // midnight.
        Calendar calendar = getCalendar(beginningOfDay(date));
        // Adding 7 before the % keeps the result in 0..6, because Java's remainder takes the sign
        // of the left operand. With a Monday (2) week start, Sunday (1) gives (1 - 2 + 7) % 7 = 6
        // days back, and Wednesday (4) gives 2.
        int daysFromWeekStart = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -daysFromWeekStart);
        return calendar.getTime();
    }

    public static Date endOfWeek(Date date) {
        // Counts six calendar days from the week's first midnight, so a week that holds a clock
        // change still ends on its seventh day.
        return endOfDay(addDaysToDate(beginningOfWeek(date), 6));
    }

    public static Date beginningOfMonth(Date date) {
        Calendar calendar = getCalendar(beginningOfDay(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static Date endOfMonth(Date date) {
        Calendar calendar = getCalendar(date);
        // getActualMaximum depends on the date's month and year: 28 or 29 for February, 30 or 31
        // for other months. endOfDay then replaces the time of day.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return endOfDay(calendar.getTime());
    }

    public static long millisSinceBeginningOfDay() {
        return millisSinceBeginningOfDay(now());
    }

    /**
     * The time of day on the clock, in milliseconds (also on days when the clock changes).
     */
    public static long millisSinceBeginningOfDay(Date date) {
        Calendar calendar = getCalendar(date);
        // Adds up the clock fields instead of subtracting midnight: 10:30:15.250 gives 36,000,000
        // + 1,800,000 + 15,000 + 250 = 37,815,250.
        return TimeUnit.HOURS.toMillis(calendar.get(Calendar.HOUR_OF_DAY))
                + TimeUnit.MINUTES.toMillis(calendar.get(Calendar.MINUTE))
                + TimeUnit.SECONDS.toMillis(calendar.get(Calendar.SECOND))
                + calendar.get(Calendar.MILLISECOND);
    }

    /**
     * date minus dateToCompare, in whole units (truncated toward zero).
     */
    public static long dateDifference(Date date, Date dateToCompare, TimeUnit unit) {
        // Subtracts in milliseconds first, and TimeUnit.convert then truncates: 90 minutes in
        // HOURS gives 1, and minus 90 minutes gives -1.
        return unit.convert(date.getTime() - dateToCompare.getTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * The time passed since the date, in whole units.
     */
    public static long dateDifference(Date date, TimeUnit unit) {
        // now() is passed as the first date, so a past date gives a positive count and a future
        // date a negative one.
        return dateDifference(now(), date, unit);
    }

    public static boolean isOnTheSameDay(Date date, Date otherDate) {
        if (date == null || otherDate == null) {
            return false;
        }
        // Compares the two midnights in sTimeZone, so two instants an hour apart on either side of
        // midnight count as different days.
        return beginningOfDay(date).getTime() == beginningOfDay(otherDate).getTime();
    }

    /**
     * A date of birth is valid when it lies before today.
     */
    public static boolean isValidDoB(Date dateOfBirth) {
        // Any time today, even midnight itself, is rejected.
        return dateOfBirth != null && dateOfBirth.getTime() < beginningOfDay().getTime();
    }

    /**
     * E.g. "5 minutes ago".
     */
    public static String getRelativeTimeSpanDescription(Date date) {
        // Minute resolution means no seconds are shown, and the current clock is the reference
        // time; date must not be null.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), timeInMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
