/*
 * Row linking a modifier set to a product category within one company; it has no queries of its
 * own.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBMenuModifierCategoryMap", id = "_id")
public class DBMenuModifierCategoryMap extends SyncableEntity {

    @Column(index = true)
    public Integer modifierSetId;

    @Column(index = true)
    public Integer categoryId;

    @Column
    public Integer companyId;
}
