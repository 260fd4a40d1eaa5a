/*
 * Declares a table row tying an advertisementId to a categoryCode under a companyId; it only
 * declares columns and does no lookup.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@SuppressWarnings("unused")
@Table(name = "DBAdvertisementCategoryMap", id = "_id")
public class DBAdvertisementCategoryMap extends SyncableEntity {
    @Column
    public Integer advertisementId;

    @Column
    public String categoryCode;

    @Column
    public Integer companyId;
}
