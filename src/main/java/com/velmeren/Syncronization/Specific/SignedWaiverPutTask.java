/*
 * Uploads local signed waivers, limited to those that are tied to an entity of the type chosen at
 * construction.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.From;
import com.velmeren.DB.Models.DBSignedWaiver;
import com.velmeren.Helpers.FranposEntityType;
import com.velmeren.isskit.Synchronization.EntitiesPutTask;

public class SignedWaiverPutTask extends EntitiesPutTask {
    private final FranposEntityType mEntityType;

    public SignedWaiverPutTask(FranposEntityType entityType) {
        super("customer/signWaivers", DBSignedWaiver.class);
        mEntityType = entityType;
    }

    @Override
    protected From getEntitiesToInsertQuery() {
        // Narrows the base insert query to rows that have a signedForEntityId and whose entity
        // type id matches; in SQLite, == is the same as =.
        return super.getEntitiesToInsertQuery()
                .and("signedForEntityId IS NOT NULL")
                .and("signedForEntityType == ?", mEntityType.id);
    }
}
