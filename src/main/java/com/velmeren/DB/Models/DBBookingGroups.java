/*
 * Holds a named booking group (programName) for a company. getGroups returns only the non-deleted
 * groups of the session's current company. toString returns the program name, so the object can be
 * shown directly in list widgets.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBBookingGroups", id = "_id")
public class DBBookingGroups extends SyncableEntity {
    @Column
    public String programName;

    @Column
    public Integer companyId;

    @Column
    public Integer timeBlockDur;

    public static List<DBBookingGroups> getGroups() {
        return new Select().from(DBBookingGroups.class)
                .where("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .execute();
    }

    @Override
    public String toString() {
        return programName;
    }
}
