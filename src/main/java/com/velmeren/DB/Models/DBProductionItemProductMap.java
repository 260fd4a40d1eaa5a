/*
 * Links production items to products with a quantity per link, and lists the production items that
 * one product uses.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBProductionItemProductMap", id = "_id")
public class DBProductionItemProductMap extends SyncableEntity {
    @Column
    public Integer companyId;
    @Column
    public Integer productId;
    @Column
    public Integer productionItemId;
    @Column
    public Double quantity;

    public static List<DBProductionItem> getProductionItemsForProduct(Integer productId) {
        // The inner join keeps only items that have a live link to this product. The link's
        // quantity is aliased as totalQuantity, so each returned item carries the per-product
        // amount. Columns not listed, such as productionItemCode, are not filled.
        return new Select("DBProductionItem._id, DBProductionItem.id, DBProductionItem.mobileId, DBProductionItem.kitchenName, " +
                "DBProductionItem.productionItemName, DBProductionItem.displayOrder, DBProductionItemProductMap.quantity AS totalQuantity")
                .from(DBProductionItem.class)
                .innerJoin(DBProductionItemProductMap.class)
                .on("DBProductionItem.id == DBProductionItemProductMap.productionItemId").where("DBProductionItemProductMap.productId = ?", productId)
                .and("DBProductionItemProductMap.isDeleted = 0").and("DBProductionItem.isDeleted = 0").execute();
    }

}
