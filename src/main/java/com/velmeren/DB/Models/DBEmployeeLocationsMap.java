/*
 * Maps an employee to a store with an allowAccess flag, as a synced row, and loads all such rows
 * for one employee.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(id = "_id", name = "DBEmployeeLocationsMap")
public class DBEmployeeLocationsMap extends SyncableEntity {

    @Column
    public Integer storeId;

    @Column
    public Integer employeeId;

    @Column
    public boolean allowAccess;


    /**
     * Returns every row for the employee, including rows whose allowAccess is false. It is not
     * limited to the current company or store.
     */
    public static List<DBEmployeeLocationsMap> getForEmployee(int employeeId) {
        return new Select()
                .from(DBEmployeeLocationsMap.class)
                .where("employeeId = ?", employeeId)
                .execute();
    }
}
