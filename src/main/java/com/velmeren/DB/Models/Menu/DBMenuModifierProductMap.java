/*
 * Row attaching a modifier set to a product, with the minimum and maximum number of modifiers that
 * may be selected from it per company; it has no queries.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBMenuModifierProductMap", id = "_id")
public class DBMenuModifierProductMap extends SyncableEntity {
    @Column(index = true)
    public Integer modifierSetId;

    @Column
    public Integer companyId;

    @Column
    public Integer minNumberOfModifierSelected;

    @Column
    public Integer maxNumberOfModifierSelected;

    @Column(index = true)
    public Integer productId;
}
