/*
 * Stores an employee's working shift and lunch window in a company, as a synced row. It offers
 * queries for schedules that start inside a time range or on a given day, and a reusable selection
 * of schedules covering a moment. All three filter by the session's current company and skip
 * deleted rows, comparing dates as epoch milliseconds.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

@Table(id = "_id", name = "DBEmployeeSchedule")
public class DBEmployeeSchedule extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public Integer employeeId;

    @Column
    public Date start;

    @Column
    public Date end;

    @Column
    public Date startLunch;

    @Column
    public Date endLunch;

    @Column
    public String by;

    @Column
    public Date createdDt;

    /**
     * The range is half-open: start >= startDate and start < endDate. If either bound is null, an
     * empty list is returned without querying.
     */
    public static List<DBEmployeeSchedule> schedulesStartInRange(java.util.Date startDate, java.util.Date endDate) {
        if (startDate == null || endDate == null) {
            return new ArrayList<>();
        }

        return new Select()
            .from(DBEmployeeSchedule.class)
            .where("isDeleted = 0")
            .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
            .and("start >= ?", startDate.getTime())
            .and("start < ?", endDate.getTime())
            .execute();
    }

    /**
     * Returns the query unexecuted so callers can join and add conditions, as
     * DBEmployee.isAvailableAt does. A schedule covers the date when start <= date < end.
     */
    public static From getAllWorkingAtDateSelection(java.util.Date date) {
        return new Select()
                    .from(DBEmployeeSchedule.class)
                    .where("DBEmployeeSchedule.isDeleted = 0")
                    .and("DBEmployeeSchedule.companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                    .and("DBEmployeeSchedule.start <= ?", date.getTime())
                    .and("DBEmployeeSchedule.end > ?", date.getTime());
    }

    /**
     * Uses endOfDay as the exclusive upper bound, so a schedule starting exactly at that instant
     * is left out.
     */
    public static List<DBEmployeeSchedule> schedulesForDay(java.util.Date date) {
        return schedulesStartInRange(DateUtil.beginningOfDay(date), DateUtil.endOfDay(date));
    }
}
