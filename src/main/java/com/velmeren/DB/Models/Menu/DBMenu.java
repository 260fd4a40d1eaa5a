/*
 * Stores menus as a tree keyed by parentId and decides whether a menu may be shown right now. The
 * decision uses its POS flag, a weekday bit mask, a daily time window and a date range. The
 * listing queries fetch non-deleted rows and then filter each one through the instance
 * availability check. That check converts the stored dates and hands off to the static check that
 * does the clock arithmetic. The Long overload accepts raw epoch milliseconds, and the
 * availability description reuses the same check to explain the limits of a hidden menu.
 */
package com.velmeren.DB.Models.Menu;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

@Table(name = "DBMenu", id = "_id")
public class DBMenu extends SyncableEntity {
    @Column
    public String menuName;

    @Column
    public String onlineOrderName;

    @Column
    public String imageUrl;

    @Column
    public String ecommerceImageUrl;

    @Column
    public Double surcharge;

    /**
     * Null and 0 both mark a top-level menu.
     */
    @Column(index = true)
    public Integer parentId;

    @Column
    public Integer displayOrder;

    @Column
    public Integer companyId;

    @Column
    public Boolean availableOnPOS;

    @Column
    public boolean availableOnline = false;

    @Column
    public Date availabilityStartTime;

    @Column
    public Date availabilityEndTime;

    @Column
    public Date availabilityStartDate;

    @Column
    public Date availabilityEndDate;

    /**
     * Bit mask built from DaysOfWeek bit values; 0 means every day.
     */
    @Column
    public Integer availableByDaysOfWeek;

    /**
     * Availability is filtered in memory after the query, so the result depends on the device
     * clock at the moment of the call while keeping the displayOrder sort.
     */
    public static List<DBMenu> getTopLevelMenus() {
        From query = new Select()
                .from(DBMenu.class)
                .where("isDeleted == 0 and (parentId IS NULL OR parentId == 0)")
                .orderBy("displayOrder");

        List<DBMenu> result = new ArrayList<>();
        List<DBMenu> allItems = query.execute();
        for (DBMenu menu : allItems) {
            if (menu.isMenuAvailable()) {
                result.add(menu);
            }
        }
        return result;
    }

    /**
     * A null parent means the root level, so callers can walk the tree starting from null.
     */
    public static List<DBMenu> getChildren(DBMenu parent) {
        if (parent == null) {
            return getTopLevelMenus();
        }

        From query = new Select()
                .from(DBMenu.class)
                .where("isDeleted = 0")
                .and("parentId = ?", parent.id)
                .orderBy("displayOrder");
        List<DBMenu> result = new ArrayList<>();
        List<DBMenu> allItems = query.execute();
        for (DBMenu menu : allItems) {
            if (menu.isMenuAvailable()) {
                result.add(menu);
            }
        }
        return result;
    }

    public boolean isMenuAvailable() {
        if (availableOnPOS == false) {
            return false;
        }

        Calendar calendar = Calendar.getInstance();
        DaysOfWeek weekDay = DaysOfWeek.fromCalendarValue(calendar.get(Calendar.DAY_OF_WEEK));
        // Example: a mask of 0x1F covers Monday to Friday, so on a Saturday the menu is hidden; a
        // mask of 0 skips this test entirely.
        if (availableByDaysOfWeek.intValue() != 0 && !DaysOfWeek.daysFromBitMask(availableByDaysOfWeek).contains(weekDay)) {
            return false;
        }

        // The stored java.sql.Date values are rewrapped as java.util.Date with the same
        // milliseconds, and a null stays null, meaning no limit on that side.
        java.util.Date utilAvailabilityStartTime = (availabilityStartTime == null) ? null : new java.util.Date(availabilityStartTime.getTime());
        java.util.Date utilAvailabilityEndTime = (availabilityEndTime == null) ? null : new java.util.Date(availabilityEndTime.getTime());
        java.util.Date utilAvailabilityStartDate = (availabilityStartDate == null) ? null : new java.util.Date(availabilityStartDate.getTime());
        java.util.Date utilAvailabilityEndDate = (availabilityEndDate == null) ? null : new java.util.Date(availabilityEndDate.getTime());

        return isMenuAvailable(utilAvailabilityStartTime, utilAvailabilityEndTime, utilAvailabilityStartDate, utilAvailabilityEndDate);
    }

    /**
     * A value of 0 stands for no limit and becomes null before the shared check.
     */
    public static boolean isMenuAvailable(Long availabilityStartTime, Long availabilityEndTime, Long availabilityStartDate, Long availabilityEndDate) {
        return isMenuAvailable(
                availabilityStartTime == 0L ? null : new java.util.Date(availabilityStartTime),
                availabilityEndTime == 0L ? null : new java.util.Date(availabilityEndTime),
                availabilityStartDate == 0L ? null : new java.util.Date(availabilityStartDate),
                availabilityEndDate == 0L ? null : new java.util.Date(availabilityEndDate));
    }

    /**
     * For the time window, the current time and both bounds are moved onto one fixed calendar day
     * so their date parts are ignored. The date limits instead compare against the full current
     * instant held in today.
     */
    public static boolean isMenuAvailable(java.util.Date availabilityStartTime, java.util.Date availabilityEndTime, java.util.Date availabilityStartDate, java.util.Date availabilityEndDate) {
        Calendar currentTime = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        int year = 1;
        int month = 1;
        int date = 1;
        int hourOfDay = currentTime.get(Calendar.HOUR_OF_DAY);
        int minute = currentTime.get(Calendar.MINUTE);
        currentTime.set(year, month, date, hourOfDay, minute);

        Calendar utilAvailabilityStartTime = null;
        if (availabilityStartTime != null) {
            utilAvailabilityStartTime = Calendar.getInstance();
            utilAvailabilityStartTime.setTime(availabilityStartTime);
            utilAvailabilityStartTime.set(year, month, date, utilAvailabilityStartTime.get(Calendar.HOUR_OF_DAY), utilAvailabilityStartTime.get(Calendar.MINUTE));
        }

        Calendar utilAvailabilityEndTime = null;
        if (availabilityEndTime != null) {
            utilAvailabilityEndTime = Calendar.getInstance();
            utilAvailabilityEndTime.setTime(availabilityEndTime);
            utilAvailabilityEndTime.set(year, month, date, utilAvailabilityEndTime.get(Calendar.HOUR_OF_DAY), utilAvailabilityEndTime.get(Calendar.MINUTE));
        }

        // When the end is after the start, the window is start inclusive to end exclusive.
        // Otherwise it wraps past midnight and hides the menu only between end and start: with
        // start 22:00 and end 02:00 it shows at 23:00 and 01:00 and hides at 10:00.
        if (utilAvailabilityStartTime != null && utilAvailabilityEndTime != null) {
            if (utilAvailabilityEndTime.getTimeInMillis() > utilAvailabilityStartTime.getTimeInMillis()) {
                if (currentTime.getTimeInMillis() < utilAvailabilityStartTime.getTimeInMillis() || currentTime.getTimeInMillis() >= utilAvailabilityEndTime.getTimeInMillis()) {
                    return false;
                }
            } else {
                if (currentTime.getTimeInMillis() < utilAvailabilityStartTime.getTimeInMillis() && currentTime.getTimeInMillis() >= utilAvailabilityEndTime.getTimeInMillis()) {
                    return false;
                }
            }
        } else if (utilAvailabilityStartTime != null) {
            if (currentTime.getTimeInMillis() < utilAvailabilityStartTime.getTimeInMillis()) {
                return false;
            }
        } else if (utilAvailabilityEndTime != null) {
            if (currentTime.getTimeInMillis() >= utilAvailabilityEndTime.getTimeInMillis()) {
                return false;
            }
        }

        // The start date is moved to hour 0, minute 0 of its day, so the menu shows from the
        // beginning of that day.
        if (availabilityStartDate != null) {
            Calendar utilAvailabilityStartDate = Calendar.getInstance();
            utilAvailabilityStartDate.setTime(availabilityStartDate);
            utilAvailabilityStartDate.set(utilAvailabilityStartDate.get(Calendar.YEAR), utilAvailabilityStartDate.get(Calendar.MONTH), utilAvailabilityStartDate.get(Calendar.DAY_OF_MONTH), 0, 0);

            if (today.getTimeInMillis() < utilAvailabilityStartDate.getTimeInMillis()) {
                return false;
            }
        }

        if (availabilityEndDate != null) {
            Calendar utilAvailabilityEndDate = Calendar.getInstance();
            utilAvailabilityEndDate.setTime(availabilityEndDate);
            // Adding a day before moving to midnight makes the end date inclusive: an end date of
            // day D gives a cutoff at the start of day D+1, so late evening on D still counts.
            utilAvailabilityEndDate.add(Calendar.DATE, 1);
            utilAvailabilityEndDate.set(utilAvailabilityEndDate.get(Calendar.YEAR), utilAvailabilityEndDate.get(Calendar.MONTH), utilAvailabilityEndDate.get(Calendar.DAY_OF_MONTH), 0, 0);

            if (today.getTimeInMillis() >= utilAvailabilityEndDate.getTimeInMillis()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns an empty string while the menu is available. Otherwise only complete pairs are
     * described: a time pair opens the phrase, and a date pair follows after a comma or opens the
     * phrase itself. A menu hidden only by the POS flag, the weekday mask or a one-sided bound
     * also gets an empty string.
     */
    public String getAvailabilityDescription() {
        if (isMenuAvailable()) {
            return "";
        }

        String result = "";
        if (availabilityStartTime != null && availabilityEndTime != null) {
            result = " (Only available between " + LocalizationManager.formatDate(availabilityStartTime, DateUtils.FORMAT_SHOW_TIME) + " and " + LocalizationManager.formatDate(availabilityEndTime, DateUtils.FORMAT_SHOW_TIME);
        }

        if (availabilityStartDate != null && availabilityEndDate != null) {
            if (TextUtils.isEmpty(result)) {
                result += " (Only available";
            } else {
                result += ",";
            }

            result += " from " + LocalizationManager.formatDate(availabilityStartDate, DateUtils.FORMAT_SHOW_DATE) + " through " + LocalizationManager.formatDate(availabilityEndDate, DateUtils.FORMAT_SHOW_DATE);
        }

        // Closes the parenthesis opened by whichever part ran; when neither part ran the string is
        // empty and nothing is added.
        if (result.startsWith(" (") && !result.endsWith(")")) {
            result += ")";
        }

        return result;
    }

    /**
     * Maps each weekday both to one bit of availableByDaysOfWeek and to its Calendar.DAY_OF_WEEK
     * constant, bridging the stored mask and the device clock.
     */
    public enum DaysOfWeek {
        Monday(0x1, Calendar.MONDAY),
        Tuesday(0x2, Calendar.TUESDAY),
        Wednesday(0x4, Calendar.WEDNESDAY),
        Thursday(0x8, Calendar.THURSDAY),
        Friday(0x10, Calendar.FRIDAY),
        Saturday(0x20, Calendar.SATURDAY),
        Sunday(0x40, Calendar.SUNDAY);

        private int bitValue;

        public int getBitValue() {
            return bitValue;
        }

        private int calendarValue;

        DaysOfWeek(int bitValue, int calendarValue) {
            this.bitValue = bitValue;
            this.calendarValue = calendarValue;
        }

        /**
         * Returns null when the value matches no day.
         */
        public static DaysOfWeek fromCalendarValue(int value) {
            for (DaysOfWeek item : DaysOfWeek.values()) {
                if (value == item.calendarValue) {
                    return item;
                }
            }
            return null;
        }

        /**
         * Each day whose bit is set is added and its bit cleared, so whatever remains lies outside
         * the seven known bits and is logged rather than rejected. Example: 0x41 yields Monday and
         * Sunday; 0xC1 yields the same days and logs 0x80.
         */
        public static EnumSet<DaysOfWeek> daysFromBitMask(int bitMask) {
            EnumSet<DaysOfWeek> result = EnumSet.noneOf(DaysOfWeek.class);

            int remainingBitMask = bitMask;
            for (DaysOfWeek day : DaysOfWeek.values()) {
                int dayMask = day.getBitValue();
                if ((remainingBitMask & dayMask) == dayMask) {
                    remainingBitMask &= ~dayMask;
                    result.add(day);
                }
            }

            if (remainingBitMask != 0) {
                LogManager.log("Bit mask value 0x%X(%d) has unsupported bits 0x%X. Extracted values: %s", bitMask, bitMask, remainingBitMask, result);
            }
            return result;
        }
    }
}
