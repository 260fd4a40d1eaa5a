/*
 * Holds per-company time-clock rules. currentTimeClockSettings loads the non-deleted row for the
 * session's current company. DBTimeClock reads it to decide on automatic sign-out, and
 * shouldEnforceBreakDuration combines the minor-age rule with the break setting. The nullable
 * wrapper fields keep "not set" distinct from false or zero.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

import java.sql.Date;

import javax.annotation.Nullable;

@Table(name = "DBTimeClockSettings", id = "_id")
public class DBTimeClockSettings extends SyncableEntity {

    @Column @Nullable
    public Integer companyId;

    @Column
    public boolean requireClockInForSale;

    @Column @Nullable
    public Boolean allowClockInBeforeBreakEnds;

    @Column @Nullable
    public Boolean is7ConsecutiveDayWorkedOvertime;

    @Column @Nullable
    public Double allowedMinutesClockInBeforeShiftStarts;

    @Column @Nullable
    public Boolean enableShiftCheckOnClockIn;

    @Column @Nullable
    public Boolean enableAutomaticClockOut;

    @Column
    public boolean enableAutomaticSignOutUponClockOut;

    @Column @Nullable
    public Double overtimeHoursPerWeek;

    @Column @Nullable
    public Double overtimeHoursPerDay;

    @Column @Nullable
    public Date modifiedDate;

    @Column @Nullable
    public Integer minorAgeLimit;

    @Column @Nullable
    public Double minorMaximumHoursPerWeek;

    /**
     * Returns the first matching row, or null when the current company has no settings.
     */
    public static DBTimeClockSettings currentTimeClockSettings() {
        UserSession session = UserSession.getInstance();
        int companyId = session.getCurrentCompanyId();

        return new Select()
                .from(DBTimeClockSettings.class)
                .where("isDeleted = 0")
                .and("companyId = ?", companyId)
                .executeSingle();
    }

    /**
     * Returns true if breaks in the subject's timeclock need to be a minimum duration.
     */
    public boolean shouldEnforceBreakDuration(DBEmployee subjectEmployee) {
        // The minor rule is checked first: a limit above zero and a minor subject force
        // enforcement whatever allowClockInBeforeBreakEnds says. subjectEmployee is dereferenced
        // only in this branch.
        if (minorAgeLimit != null && minorAgeLimit > 0 && subjectEmployee.isMinor(minorAgeLimit)) {
            return true;
        }

        // Otherwise enforcement applies only when allowClockInBeforeBreakEnds is explicitly false;
        // null counts as allowed.
        return allowClockInBeforeBreakEnds != null && !allowClockInBeforeBreakEnds;
    }
}
