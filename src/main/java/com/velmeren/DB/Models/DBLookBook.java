/*
 * Persists a photo entry for a customer: its ids, large and small image URLs with cached flags, a
 * description and the photo date.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

import java.sql.Date;

@Table(name = "DBLookBook", id = "_id")
public class DBLookBook extends SyncableEntity {
    /**
     * Primitive long, so it defaults to 0 rather than null, unlike the Integer id columns.
     */
    @Column
    public long customerMId;

    @Column
    public Integer customerId;

    @Column
    public Integer lookBookId;

    @Column
    public long lookBookMId;

    @Column
    public String largeImageUrl;

    @Column
    public boolean largeImageCached;

    @Column
    public Integer albumId;

    @Column
    public String smallImageUrl;

    @Column
    public boolean smallImageCached;

    @Column
    public String photoDescription;

    @Column
    public Date photoDate;
}
