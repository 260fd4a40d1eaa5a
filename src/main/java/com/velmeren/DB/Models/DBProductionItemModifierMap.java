/*
 * Links production items to modifiers with a quantity per link, and lists the production items
 * that one modifier uses.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBProductionItemModifierMap", id = "_id")
public class DBProductionItemModifierMap extends SyncableEntity {
    @Column
    public Integer companyId;
    @Column
    public Integer productionItemId;
    @Column
    public Integer modifierId;
    @Column
    public Double quantity;

    public static List<DBProductionItem> getProductionItemsForModifierId(Integer modifierId) {
        // Reads production items through the link table and aliases the link's quantity as
        // totalQuantity, so each returned item carries the quantity for this modifier. Columns not
        // listed here, such as productionItemCode and companyId, are not filled, and links or
        // items flagged deleted are dropped.
        return new Select("DBProductionItem._id, DBProductionItem.id, DBProductionItem.mobileId, DBProductionItem.kitchenName, " +
                "DBProductionItem.productionItemName, DBProductionItem.displayOrder, DBProductionItemModifierMap.quantity AS totalQuantity")
                .from(DBProductionItem.class)
                .join(DBProductionItemModifierMap.class)
                .on("DBProductionItemModifierMap.productionItemId = DBProductionItem.id").where("DBProductionItemModifierMap.modifierId = ?", modifierId)
                .and("DBProductionItemModifierMap.isDeleted = 0").and("DBProductionItem.isDeleted = 0").execute();
    }
}
