/*
 * Adds an entityVersion column, defaulting to 1, to the synced entity.
 */
package com.velmeren.isskit.DB;

import com.activeandroid.annotation.Column;

public abstract class VersionedSyncableEntity extends SyncableEntity {
    @Column
    public Integer entityVersion = 1;
}
