/*
 * Stores a void reason's text and code, and availableVoidReasons lists the reasons not flagged
 * deleted.
 */
package com.velmeren.DB.Models.Restaurant;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBVoidReason", id = "_id")
public class DBVoidReason extends SyncableEntity {
    @Column public String voidReasonsText;
    @Column public String voidReasonCode;

    public static List<DBVoidReason> availableVoidReasons() {
        return new Select()
                .from(DBVoidReason.class)
                .where("isDeleted = 0")
                .execute();
    }
}
