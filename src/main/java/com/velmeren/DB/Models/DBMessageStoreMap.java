/*
 * Row model that maps a message to a store with an active flag. Both the mapping and the message
 * carry an Integer id and a long ...MId id.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(id="_id", name="DBMessageStoreMap")
public class DBMessageStoreMap extends SyncableEntity {
    @Column
    public Integer messageStoreMapId;
    @Column
    public long messageStoreMapMId;

    @Column
    public Integer messageId;
    @Column
    public long messageMId;

    @Column
    public Integer storeId;
    @Column
    public boolean active;
}
