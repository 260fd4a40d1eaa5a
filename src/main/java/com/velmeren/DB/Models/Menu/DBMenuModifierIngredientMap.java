/*
 * Row recording the quantity of one ingredient used by one modifier, scoped to a company, with no
 * queries of its own.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBMenuModifierIngredientMap", id = "_id")
public class DBMenuModifierIngredientMap extends SyncableEntity {
    @Column
    public int modifierId;

    @Column
    public int ingredientId;

    @Column
    public Double quantity;

    @Column
    public int companyId;
}
