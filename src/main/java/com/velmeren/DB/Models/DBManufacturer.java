/*
 * Persists a manufacturer record with its ids, code, name and creation date, scoped by company id.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

import java.sql.Date;

@Table(name = "DBManufacturer", id = "_id")
public class DBManufacturer extends SyncableEntity {
    @Column
    public Integer companyId;

    /**
     * Primitive long, so it defaults to 0 rather than null.
     */
    @Column
    public long manufacturerMId;

    @Column
    public Integer manufacturerId;

    @Column
    public String manufacturerCode;

    @Column
    public String name;

    @Column
    public String by;

    @Column
    public Date createdDate;
}
