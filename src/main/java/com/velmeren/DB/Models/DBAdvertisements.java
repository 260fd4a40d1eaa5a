/*
 * Stores ad and promo rows and decides whether one should show right now.
 * mapPropertyValuesFromJSON fills the fields from JSON and then derives the four millisecond
 * fields. isActualForThisMoment reads those fields together with isActive, the deleted flag and
 * the weekDays bitmask. currentPromoCampaigns loads candidate promo rows for the session's
 * company, and callers can filter them with isActualForThisMoment.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

@Table(name = "DBAdvertisements", id = "_id")
public class DBAdvertisements extends SyncableEntity {
    /**
     * Non-lenient, so out-of-range parts such as hour 25 fail to parse instead of rolling over.
     * The UTC zone makes the result independent of the device's zone.
     */
    private static final SimpleDateFormat sUtcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    static {
        sUtcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        sUtcDateFormat.setLenient(false);
    }

    @Column
    public Integer advertisementType;

    @Column
    public Integer companyId;

    @Column
    public String title;

    @Column
    public String sku;

    @Column
    public String adImageUrl;

    @Column
    public String slideImageUrl1;

    @Column
    public String slideImageUrl2;

    @Column
    public String slideImageUrl3;

    @Column
    public Integer weekDays;

    @Column
    public Date startDate;

    @Column
    public Date endDate;

    @Column
    public Long startDateMilliseconds;

    @Column
    public Long endDateMilliseconds;

    @Column
    public Date startTime;

    @Column
    public Date endTime;

    @Column
    public Long startTimeMilliseconds;

    @Column
    public Long endTimeMilliseconds;

    @Column
    public Date createdDate;

    @Column
    public boolean isActive;

    public static final int AD_TYPE    = 1;
    public static final int PROMO_TYPE = 2;

    /**
     * Cache for getWeekDays, filled on the first call and never reset, so later changes to
     * weekDays are not reflected.
     */
    private List<Integer> mActiveDays = null;

    /**
     * Bit (day - 1) of weekDays marks day number day as active. For example, weekDays = 5 (binary
     * 101) gives [1, 3], and a null mask gives all of 1 to 7.
     */
    public List<Integer> getWeekDays() {
        if (mActiveDays == null) {
            mActiveDays = new ArrayList<>();

            for (int day = 1; day <= 7; day++) {
                if (weekDays == null || (weekDays & (1 << day - 1)) != 0) {
                    mActiveDays.add(day);
                }
            }
        }

        return mActiveDays;
    }

    /**
     * Only filters on company, type, active and deleted flags. Weekday, date range and time of day
     * still need isActualForThisMoment.
     */
    public static List<DBAdvertisements> currentPromoCampaigns() {
        return new Select().from(DBAdvertisements.class)
                .where("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("advertisementType = ?", PROMO_TYPE)
                .and("isActive = 1")
                .and("isDeleted = 0")
                .execute();
    }

    /**
     * Checks in order: deleted or inactive, weekday, date range, then time of day, returning false
     * at the first failure. The start date is inclusive and the end date exclusive, and a null
     * bound leaves that side open.
     */
    public boolean isActualForThisMoment() {
        if (isDeleted || !isActive) {
            return false;
        } else {
            int dayOfWeek = DateUtil.dayOfWeek();

            if (!getWeekDays().contains(dayOfWeek)) {
                return false;
            } else {
                long currentTimeInMillis = DateUtil.timeInMillis();

                boolean beforeStartDate = startDateMilliseconds != null && startDateMilliseconds > currentTimeInMillis;
                boolean afterEndDate = endDateMilliseconds != null && endDateMilliseconds <= currentTimeInMillis;

                if (beforeStartDate || afterEndDate) {
                    return false;
                } else {
                    boolean advertisementIsActual = false;
                    long currentTimeSinceDayStartMillis = DateUtil.millisSinceBeginningOfDay();

                    // Equal start and end fail the first test, and then the wrap branch is true at
                    // every moment, so equal times mean all day. For example, start 79,200,000
                    // (22:00) and end 7,200,000 (02:00) accept 23:00 and 01:00 but reject 12:00.
                    if (startTimeMilliseconds != null && endTimeMilliseconds != null) {
                        if (startTimeMilliseconds < endTimeMilliseconds) {
                            if (currentTimeSinceDayStartMillis >= startTimeMilliseconds && currentTimeSinceDayStartMillis < endTimeMilliseconds) {
                                advertisementIsActual = true;
                            }
                        } else if (currentTimeSinceDayStartMillis >= startTimeMilliseconds || currentTimeSinceDayStartMillis < endTimeMilliseconds) {
                            // Time window wraps past midnight
                            advertisementIsActual = true;
                        }
                    } else {
                        // A missing start or end time means no time-of-day limit.
                        advertisementIsActual = true;
                    }

                    return advertisementIsActual;
                }
            }
        }
    }

    @Override
    public void mapPropertyValuesFromJSON(JSONObject jsonData) throws ParseException, IllegalAccessException {
        if (jsonData == null) {
            return;
        }

        // The superclass runs first, so the millisecond values computed next replace anything the
        // generic mapping set on those fields.
        super.mapPropertyValuesFromJSON(jsonData);

        startDateMilliseconds = convertDateFieldToMillis(jsonData, "startDate", sReceiveDateFormatter);
        endDateMilliseconds = convertDateFieldToMillis(jsonData, "endDate", sReceiveDateFormatter);
        startTimeMilliseconds = convertDateFieldToMillis(jsonData, "startTime", sUtcDateFormat);
        endTimeMilliseconds = convertDateFieldToMillis(jsonData, "endTime", sUtcDateFormat);
    }

    /**
     * Returns null when parsing throws (the error is logged) or when parseDate yields null.
     * isActualForThisMoment then treats that bound as open.
     */
    private static Long convertDateFieldToMillis(JSONObject jsonObject, String fieldName, SimpleDateFormat dateFormatter) {
        java.util.Date date = null;
        try {
            date = parseDate(jsonObject, fieldName, dateFormatter);
        } catch (ParseException e) {
            LogManager.log(e);
        }
        return date != null ? date.getTime() : null;
    }
}
