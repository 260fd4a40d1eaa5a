/*
 * Maps a synced person title row for a company, holding the title id, a long titleMId and the
 * title text.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBPersonTitle", id = "_id")
public class DBPersonTitle extends SyncableEntity {
    @Column
    public Integer titleId;
    @Column
    public long titleMId;
    @Column
    public String titleName;
    @Column
    public Integer companyId;
}
