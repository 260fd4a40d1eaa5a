/*
 * Persisted row that links a product to a kit product, with a quantity and kit-specific prices for
 * one company. mKitGroupId has no @Column, so it exists only on the in-memory object and is not
 * saved with the row.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBKitProductItem", id = "_id")
public class DBKitProductItem extends SyncableEntity {
    @Column
    public Integer kitProductId;
    @Column
    public Integer productId;
    @Column
    public Integer quantity;
    @Column
    public Integer companyId;
    @Column
    public Double priceAsKit;
    @Column
    public Double memberPriceAsKit;
    @Column
    public boolean isFixedPrice;

    private int mKitGroupId;

    public int getKitGroupId() {
        return mKitGroupId;
    }

    public void setKitGroupId(int value) {
        mKitGroupId = value;
    }
}
