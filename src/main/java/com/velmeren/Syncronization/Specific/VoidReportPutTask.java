/*
 * Put task for void reports that sends only some of the inserted rows and uses entityMobileId as
 * its primary key mapping column.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.EntitiesPutTask;

import java.util.List;

public class VoidReportPutTask extends EntitiesPutTask {

    public VoidReportPutTask(String resourceUrl, Class<? extends DBVoidReport> entityClass) {
        super(resourceUrl, entityClass);
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToInsert() {
        // Only inserted reports that already have an entity ID are sent
        return new Select()
                .from(getEntityClass())
                .where("isInserted == 1")
                .and("entityId is not null")
                .execute();
    }

    @Override
    protected String getPrimaryKeyMappingColumnName() {
        return "entityMobileId";
    }
}
