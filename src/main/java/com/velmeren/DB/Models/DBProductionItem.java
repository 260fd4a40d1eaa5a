/*
 * Maps a production item for a company. The map queries fill totalQuantity by aliasing a per-link
 * quantity into it.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBProductionItem", id = "_id")
public class DBProductionItem extends SyncableEntity {
    @Column
    public Integer companyId;
    @Column
    public String productionItemName;
    @Column
    public String kitchenName;
    @Column
    public String productionItemCode;
    @Column
    public Integer displayOrder;
    @Column
    public Double totalQuantity;

    public static boolean exists() {
        // True when at least one production item not flagged deleted exists, with no company
        // filter.
        return new Select().from(DBProductionItem.class).where("isDeleted = 0").exists();
    }
}
