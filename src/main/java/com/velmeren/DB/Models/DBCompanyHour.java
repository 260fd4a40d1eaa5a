/*
 * Holds one company's weekly opening and closing times, one open and one close Date per weekday,
 * and answers whether a given moment falls inside them. The static checks load the current
 * company's non-deleted row through UserSession, pick that weekday's pair with
 * getWorkingTimeForDate, and compare the moment with those times placed on the moment's own day. A
 * missing row or a missing time for the day counts as both before opening and after closing, so
 * isWithinWorkingHours is then false. getWorkingTimeForWeek instead reduces the seven days to one
 * earliest open and one latest close.
 */
package com.velmeren.DB.Models;

import android.util.Pair;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@Table(name = "DBCompanyHour", id = "_id")
public class DBCompanyHour extends SyncableEntity {

    public static final float DEFAULT_MIN_WORKING_HOUR = 0;
    public static final float DEFAULT_MAX_WORKING_HOUR = 24.0f;

    @Column
    public Integer companyId;

    @Column(name = "sundayOpen")
    public Date sundayOpen;

    @Column(name = "sundayClose")
    public Date sundayClose;

    @Column(name = "mondayOpen")
    public Date mondayOpen;

    @Column(name = "mondayClose")
    public Date mondayClose;

    @Column(name = "tuesdayOpen")
    public Date tuesdayOpen;

    @Column(name = "tuesdayClose")
    public Date tuesdayClose;

    @Column(name = "wednesdayOpen")
    public Date wednesdayOpen;

    @Column(name = "wednesdayClose")
    public Date wednesdayClose;

    @Column(name = "thursdayOpen")
    public Date thursdayOpen;

    @Column(name = "thursdayClose")
    public Date thursdayClose;

    @Column(name = "fridayOpen")
    public Date fridayOpen;

    @Column(name = "fridayClose")
    public Date fridayClose;

    @Column(name = "saturdayOpen")
    public Date saturdayOpen;

    @Column(name = "saturdayClose")
    public Date saturdayClose;

    /**
     * Reads the session's current company on every call. isWithinWorkingHours runs this query
     * twice, once through each check.
     */
    public static DBCompanyHour getCurrentCompanyWorkingHours() {
        UserSession userSession = UserSession.getInstance();
        return new Select()
                .from(DBCompanyHour.class)
                .where("companyId = ?", userSession.getCurrentCompanyId())
                .and("isDeleted = 0")
                .executeSingle();
    }

    public static boolean isWithinWorkingHours(java.util.Date date) {
        // A zero difference in seconds counts as neither before nor after, so both bounds are
        // inclusive. With Monday 09:00 to 17:00, 17:00:00 is within hours and 17:00:01 is not. A
        // closing time earlier in the day than the opening time leaves no moment within hours,
        // because both bounds are placed on the same day.
        return !isBeforeOpen(date) && !isAfterClose(date);
    }

    public static boolean isBeforeOpen(java.util.Date date) {
        DBCompanyHour companyHours = getCurrentCompanyWorkingHours();
        if (companyHours == null) {
            // No hours row for the current company is reported as before opening.
            return true;
        }

        java.util.Date startDate = companyHours.getWorkingTimeForDate(date).first;
        // A day with no opening time is treated as closed for the whole day.
        if (startDate == null) {
            return true;
        }

        // Compares against the opening time on the given date's day, at second precision
        long diff = DateUtil.dateDifference(date, DateUtil.addMillisToDate(DateUtil.beginningOfDay(date), DateUtil.millisSinceBeginningOfDay(startDate)), TimeUnit.SECONDS);
        return diff < 0;
    }

    public static boolean isAfterClose(java.util.Date date) {
        DBCompanyHour companyHours = getCurrentCompanyWorkingHours();
        if (companyHours == null) {
            return true;
        }

        // A day with no closing time is reported as after closing, whatever the opening time is.
        java.util.Date endDate = companyHours.getWorkingTimeForDate(date).second;
        if (endDate == null) {
            return true;
        }

        // Compares against the closing time on the given date's day, at second precision
        long diff = DateUtil.dateDifference(date, DateUtil.addMillisToDate(DateUtil.beginningOfDay(date), DateUtil.millisSinceBeginningOfDay(endDate)), TimeUnit.SECONDS);
        return diff > 0;
    }

    /**
     * Calendar.getInstance uses the default time zone, so the weekday is the one the date falls on
     * in the device's zone.
     */
    public Pair<java.util.Date, java.util.Date> getWorkingTimeForDate(java.util.Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        java.util.Date startDate = getOpenCloseDateForDay(dayOfWeek, true);
        java.util.Date endDate = getOpenCloseDateForDay(dayOfWeek, false);

        return new Pair<>(startDate, endDate);
    }

    /**
     * Maps the Calendar day constants SUNDAY through SATURDAY to the matching pair of fields; any
     * other value gives null.
     */
    private java.util.Date getOpenCloseDateForDay(int dayOfWeek, boolean isOpenDate) {
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                return isOpenDate ? this.sundayOpen : this.sundayClose;
            case Calendar.MONDAY:
                return isOpenDate ? this.mondayOpen : this.mondayClose;
            case Calendar.TUESDAY:
                return isOpenDate ? this.tuesdayOpen : this.tuesdayClose;
            case Calendar.WEDNESDAY:
                return isOpenDate ? this.wednesdayOpen : this.wednesdayClose;
            case Calendar.THURSDAY:
                return isOpenDate ? this.thursdayOpen : this.thursdayClose;
            case Calendar.FRIDAY:
                return isOpenDate ? this.fridayOpen : this.fridayClose;
            case Calendar.SATURDAY:
                return isOpenDate ? this.saturdayOpen : this.saturdayClose;
            default:
                return null;
        }
    }

    /**
     * weekStartDate is used only for the fallbacks when no day has a time; stored times are
     * returned with their own date parts.
     */
    public Pair<java.util.Date, java.util.Date> getWorkingTimeForWeek(java.util.Date weekStartDate) {
        java.util.Date minDate = null;
        java.util.Date maxDate = null;
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; ++i) {
            java.util.Date date = getOpenCloseDateForDay(i, true);
            // Once a value is held, null days are skipped. The comparison uses full Date values at
            // minute resolution, date part included, not the time of day alone.
            if (minDate == null || (date != null && DateUtil.dateDifference(minDate, date, TimeUnit.MINUTES) > 0)) {
                minDate = date;
            }

            date = getOpenCloseDateForDay(i, false);
            if (maxDate == null || (date != null && DateUtil.dateDifference(maxDate, date, TimeUnit.MINUTES) < 0)) {
                maxDate = date;
            }
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(weekStartDate);

        // With no opening time on any day, the range falls back to the start and end of
        // weekStartDate's own day.
        if (minDate == null) {
            minDate = DateUtil.beginningOfDay(calendar.getTime());
        }

        if (maxDate == null) {
            maxDate = DateUtil.endOfDay(calendar.getTime());
        }

        return new Pair<>(minDate, maxDate);
    }
}
