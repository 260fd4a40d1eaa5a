/*
 * Maps a synced payment status row, pairing a numeric status id with its name.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBPaymentStatus", id = "_id")
public class DBPaymentStatus extends SyncableEntity {
    @Column
    public Integer paymentStatusId;
    @Column
    public String name;
}
