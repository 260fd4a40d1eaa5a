/*
 * Concrete put task keeping every EntitiesPutTask default; the relative URL is passed as its name.
 */
package com.velmeren.isskit.Synchronization;

import com.velmeren.isskit.DB.SyncableEntity;

public class StandardPutTask extends EntitiesPutTask {
    public StandardPutTask(String relativeUrl, Class<? extends SyncableEntity> entityClass) {
        super(relativeUrl, entityClass);
    }
}
