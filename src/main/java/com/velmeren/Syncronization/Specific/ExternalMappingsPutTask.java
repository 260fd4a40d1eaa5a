/*
 * Uploads external mappings through the standard put task, restricting the inserted rows to one
 * entity type.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.From;
import com.velmeren.DB.Models.DBExternalMapping;
import com.velmeren.isskit.Synchronization.StandardPutTask;

public class ExternalMappingsPutTask
        extends StandardPutTask
{
    private final int mEntityType;

    public ExternalMappingsPutTask(final int entityType) {
        super("common/externalMappings", DBExternalMapping.class);

        mEntityType = entityType;
    }

    /**
     * Adds an entityType condition to the base insert query, so only mappings of the constructor's
     * type are sent.
     */
    @Override
    protected From getEntitiesToInsertQuery() {
        return super.getEntitiesToInsertQuery().and("entityType == ?", mEntityType);
    }
}
