/*
 * Synced list of return dispositions, read as the non-deleted rows sorted by name. toString gives
 * the name, so instances can be handed straight to list widgets that render items with toString.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

/**
 * What happens to a returned item, and whether it goes back to stock.
 */
@Table(name = "DBReturnDisposition", id = "_id")
public class DBReturnDisposition extends SyncableEntity {

    @Column
    public String name;

    @Column
    public boolean returnItemToStock;

    public static List<DBReturnDisposition> getDispositions() {
        return new Select().from(DBReturnDisposition.class)
                .where("isDeleted = 0")
                .orderBy("name")
                .execute();
    }

    @Override
    public String toString() {
        // Returns null for a row with no name.
        return this.name;
    }
}
