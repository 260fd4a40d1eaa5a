/*
 * Stores one clock-in/clock-out record for an employee, with the company, the department or break
 * type, and the device and register used at each end, and links declared cash tips to it. A fresh
 * instance already carries its timeIn, modifiedDate and companyId from construction. clockIn then
 * fills in the employee, the type and the clock-in device. clockOut stamps timeOut and
 * modifiedDate and calls markAsUpdated. A record counts as open while timeOut is null. Break
 * checks read the linked DBTimeClockDepartment through getDepartment. When a permanent id arrives,
 * linked tips are rewritten to carry both ids.
 */
package com.velmeren.DB.Models;

import android.content.Intent;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.util.Calendar;
import java.util.List;

@Table(name = "DBTimeClock", id = "_id")
public class DBTimeClock extends VersionedSyncableEntity {
    /**
     * Defaults to the session's current company at construction time.
     */
    @Column
    public Integer companyId = UserSession.getInstance().getCurrentCompanyId();

    @Column
    public Integer employeeId;

    @Column
    public Integer employeeMId;

    /**
     * Defaults to the construction instant; isEndedNow and getLatestTimeInForEmployee both measure
     * from this value.
     */
    @Column
    public Date timeIn = DateUtil.sqlNow();

    @Column
    public Date timeOut;

    @Column
    public Integer timeClockTypeId;

    @Column
    public String clockInRegisterName;

    @Column
    public String clockOutRegisterName;

    @Column
    public String clockInDeviceId;

    @Column
    public String clockOutDeviceId;

    @Column
    public Date modifiedDate = DateUtil.sqlNow();

    @Column
    public String remarks;

    public boolean isOpened() {
        return timeOut == null;
    }

    public boolean isBreak() {
        DBTimeClockDepartment dept = getDepartment();
        // type is an Integer, so the null check must come first; comparing it with the int
        // constant unboxes it.
        return dept != null && dept.type != null && dept.type == DBTimeClockDepartment.TYPE_TIME_CLOCK_BREAK;
    }

    /**
     * Returns true once timeIn plus the department's duration has passed. With no department or no
     * duration the offset is 0, so the result is true as soon as now reaches timeIn. Example:
     * timeIn 12:00 with a 30-minute break gives false at 12:29 and true from 12:30.
     */
    public boolean isEndedNow() {
        DBTimeClockDepartment dept = getDepartment();
        int breakDurationInMinutes = 0;
        if (dept != null && dept.duration != null) {
            breakDurationInMinutes = dept.duration;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(this.timeIn);
        c.add(Calendar.MINUTE, breakDurationInMinutes);
        return System.currentTimeMillis() >= c.getTimeInMillis();
    }

    /**
     * Leaves timeIn at its construction value, so the clock-in time is when the object was
     * created, not when this is called.
     */
    public void clockIn(Integer employeeId, Integer typeId) {
        this.employeeId = employeeId;
        this.timeClockTypeId = typeId;
        this.clockInDeviceId = ICDevice.getDeviceId();
        this.clockInRegisterName = ICDevice.getUserDefinedName();
        LogManager.log("Clock in: %s", this);
    }

    public void clockOut() {
        // Logs before stamping, so the log line still shows the record as open.
        LogManager.log("Clock out: %s", this);
        // timeOut and modifiedDate get the very same instant.
        this.modifiedDate = this.timeOut = DateUtil.sqlNow();
        this.clockOutDeviceId = ICDevice.getDeviceId();
        this.clockOutRegisterName = ICDevice.getUserDefinedName();

        markAsUpdated();
    }

    /**
     * Runs a database lookup on every call, and returns null without querying when no type is set.
     */
    public DBTimeClockDepartment getDepartment() {
        if (this.timeClockTypeId == null) {
            return null;
        }
        return SyncableEntity.findById(DBTimeClockDepartment.class, this.timeClockTypeId);
    }

    /**
     * Sends the sign-out request only when a settings row exists for the current company and
     * enables automatic sign-out; with no row, nothing happens.
     */
    public void signOutIfNeeded(){
        DBTimeClockSettings timeClockSettings = DBTimeClockSettings.currentTimeClockSettings();
        if (timeClockSettings != null && timeClockSettings.enableAutomaticSignOutUponClockOut) {
            BroadcastManager.sendBroadcast(new Intent(UserSession.SIGN_OUT_REQUEST));
        }
    }

    /**
     * Returns the newest record, open or closed, whose timeIn lies between seven days ago and now;
     * the bounds are bound as millisecond values. A null or 0 id returns null without running a
     * query.
     */
    public static DBTimeClock getLatestTimeInForEmployee(Integer employeeId) {
        if (employeeId == null || employeeId == 0) {
            return null;
        }

        java.util.Date now = DateUtil.now();
        java.util.Date oneWeekBefore = DateUtil.addDaysToDate(now, -7);

        return new Select()
                .from(DBTimeClock.class)
                .where("isDeleted == 0")
                .and("employeeId == ?", employeeId)
                .and("timeIn >= ?", oneWeekBefore.getTime())
                .and("timeIn <= ?", now.getTime())
                .orderBy("timeIn DESC")
                .executeSingle();
    }

    /**
     * Always matches on the mobile id, and adds the server id as an alternative only once this
     * record has one.
     */
    private List<DBTip> getDeclaredCashTips() {
        // Tips linked by mobile id, or by server id once one is known
        From query = new Select().from(DBTip.class).where("timeClockMobileId == ?", this.mobileId);
        if (this.id != null) {
            query.or("timeClockId == ?", this.id);
        }
        return query.execute();
    }

    @Override
    protected void onPermanentIdAssigned(Integer permanentId) {
        super.onPermanentIdAssigned(permanentId);

        // Sets both ids on each linked tip so that later lookups by either id find it.
        for (DBTip tip : getDeclaredCashTips()) {
            tip.timeClockId = permanentId;
            tip.timeClockMobileId = this.mobileId;
            tip.saveWithoutRelations();
        }
    }

    public DBEmployee getEmployee() {
        return new Select()
                .from(DBEmployee.class)
                .where("id == ?", this.employeeId)
                .executeSingle();
    }

    @Override
    public String toString() {
        // The employee is looked up here and again inside the format call, so this costs up to two
        // queries.
        DBEmployee employee = getEmployee();
        return String.format(
                "%s:%s:in:%s:out:%s:type:%s",
                super.toString(),
                employee != null ? this.getEmployee().fullName : null,
                this.timeIn != null ? sSendDateFormatter.format(this.timeIn) : null,
                this.timeOut != null ? sSendDateFormatter.format(this.timeOut) : null,
                this.timeClockTypeId
        );
    }
}
