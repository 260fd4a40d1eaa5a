/*
 * Stores one production item needed by a kitchen order line: its id, display name, display order,
 * accumulated quantity and completion flag. The constructor copies only identity, name and order
 * from a DBProductionItem. The caller sets totalQuantity and the order ids, as DBKitchenOrderItem
 * does.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBKitchenProductionItem", id = "_id")
public class DBKitchenProductionItem extends SyncableEntity {
    @Column
    public Long orderMobileId;

    @Column
    public Long orderItemMobileId;

    @Column
    public Integer productionItemId;

    @Column
    public String name;

    @Column
    public String orderItemSku;

    /**
     * Accumulated by the caller, for example summed across a product and its modifiers.
     */
    @Column
    public Double totalQuantity = 0.0;

    @Column
    public boolean isCompleted;

    @Column
    public Integer displayOrder;

    public DBKitchenProductionItem() {
        super();
    }

    public DBKitchenProductionItem(DBProductionItem productionItem) {
        this();

        this.productionItemId = productionItem.id;
        // Prefers kitchenName and falls back to productionItemName when kitchenName is null or
        // empty.
        this.name = TextUtils.isEmpty(productionItem.kitchenName) ? productionItem.productionItemName : productionItem.kitchenName;
        this.displayOrder = productionItem.displayOrder;
    }

    @Override
    public String toString() {
        return String.format("%s:%s(%s):qty:%s:order:%s:item:%s:c:%s", super.toString(), name, productionItemId, totalQuantity, orderMobileId, orderItemMobileId, isCompleted);
    }
}
