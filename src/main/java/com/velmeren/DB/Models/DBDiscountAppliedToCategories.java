/*
 * Maps one discount to one category as a synced ActiveAndroid row, with the discount amount,
 * amount type, quantity and item role that apply to that category, plus whether child categories
 * are covered too.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(id = "_id", name = "DBDiscountAppliedToCategories")
public class DBDiscountAppliedToCategories extends SyncableEntity {

    @Column(index = true)
    public Integer discountId;

    @Column(index = true)
    public Integer categoryId;

    @Column
    public String breadCrumb;

    @Column
    public Double amount;
    @Column
    public Integer amountType;
    @Column
    public Double quantity;

    @Column
    public Integer itemRoleId;

    @Column
    public boolean includeChildCategories;

    @Column
    public String externalId;

    public DBDiscount.ItemRole getItemRole() {
        // Converts the stored integer itemRoleId into the DBDiscount.ItemRole constant that fromId
        // picks for it.
        return DBDiscount.ItemRole.fromId(itemRoleId);
    }
}
