/*
 * Holds one suggestion rule as plain columns with no query helpers. The index on productId1 serves
 * lookups by the product already ordered. price is a nullable Double, so an absent override stays
 * distinct from zero.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

/**
 * A suggestion rule: when productId1 is in the order, offer productId2 (with its own image and
 * price, or the product's when empty).
 */
@Table(name = "DBRelatedProduct", id = "_id")
public class DBRelatedProduct extends SyncableEntity {

    @Column(index = true)
    public Integer productId1;

    @Column
    public Integer productId2;

    @Column
    public String imageUrl;

    @Column
    public Double price;
}
