/*
 * Holds one employee's product and service sales targets for a company on a given date, as a
 * synced ActiveAndroid row that DBEmployee reads for today's goal.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

import java.sql.Date;

@Table(id = "_id", name = "DBEmployeeGoal")
public class DBEmployeeGoal extends SyncableEntity {

    @Column
    public Integer companyId;

    @Column
    public Integer employeeId;

    @Column
    public double productAmount;

    @Column
    public double serviceAmount;

    @Column
    public Date date;
}
