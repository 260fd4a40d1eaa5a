/*
 * Links a product to a tax category, scoped by an order type id. Each row carries one product,
 * category and order type together.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBProductTaxCategoryMap", id = "_id")
public class DBProductTaxCategoryMap extends SyncableEntity {
    @Column
    public Integer productId;
    @Column
    public Integer taxCategoryId;
    @Column
    public Integer orderTypeId;
}
