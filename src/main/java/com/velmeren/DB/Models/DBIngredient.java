/*
 * Stores an ingredient row with its company, SKU, cost and category; all behavior beyond these
 * columns is inherited from SyncableEntity.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(id = "_id", name = "DBIngredient")
public class DBIngredient extends SyncableEntity {

    @Column
    public int companyId;

    @Column
    public String sku;

    @Column
    public Double cost;

    @Column
    public Integer categoryId;

}
