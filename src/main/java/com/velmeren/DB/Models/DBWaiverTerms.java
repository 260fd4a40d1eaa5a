/*
 * Holds one dated version of a waiver's terms text, linked by waiverId. DBWaiver.getActiveTerms
 * chooses among versions by effectiveDate and uses undated versions only as a fallback.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

import java.sql.Date;

@Table(name = "DBWaiverTerms", id = "_id")
public class DBWaiverTerms extends SyncableEntity {
    @Column
    public Integer waiverId;

    @Column
    public String terms;

    @Column
    public Date effectiveDate;

    @Column
    public Date modifiedDate;
}
