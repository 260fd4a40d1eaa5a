/*
 * Table row that links an employee id to a cash register id, with sync fields inherited from
 * SyncableEntity.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBCashRegisterShare", id = "_id")
public class DBCashRegisterShare extends SyncableEntity {

    @Column
    public Integer employeeId;

    @Column
    public Integer cashRegisterId;
}
