/*
 * Holds bookable resources, named and tied to a company. getResources returns the non-deleted
 * resources of the session's current company. toString returns the name, for display in list
 * widgets.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBBookingResources", id = "_id")
public class DBBookingResources extends SyncableEntity {
    @Column
    public String name;

    @Column
    public Integer companyId;

    public static List<DBBookingResources> getResources() {
        return new Select().from(DBBookingResources.class)
                .where("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .execute();
    }

    @Override
    public String toString() {
        return name;
    }
}
