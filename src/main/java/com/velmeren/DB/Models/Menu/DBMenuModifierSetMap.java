/*
 * An ActiveAndroid sync row that links one modifier to one modifier set within a company; it has
 * no behaviour of its own.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(id = "_id", name = "DBMenuModifierSetMap")
public class DBMenuModifierSetMap extends SyncableEntity {
    @Column
    public Integer companyId;
    @Column
    public Integer modifierId;
    @Column
    public Integer modifierSetId;
}
