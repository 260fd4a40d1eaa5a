/*
 * Links a product (productId1) to a related product (productId2) at its own price, and is read by
 * DBMenuProduct.getRelatedProducts.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBMenuRelatedProduct", id = "_id")
public class DBMenuRelatedProduct extends SyncableEntity {
    @Column(name = "productId1")
    public Integer productId1;

    @Column(name = "productId2")
    public Integer productId2;

    @Column(name = "price")
    public Double price;
}
