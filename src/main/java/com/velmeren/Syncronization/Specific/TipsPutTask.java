/*
 * Order child put task for tips that narrows the rows sent as inserts and keeps everything else
 * from OrderChildPutTask.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.Syncronization.Specific.Orders.OrderChildPutTask;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

public class TipsPutTask extends OrderChildPutTask {

    public TipsPutTask(String resourceUrl, Class<? extends OrderChildObject> entityClass) {
        super(resourceUrl, entityClass);
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToInsert() {
        // Only rows flagged as inserted that have orderId or timeClockId set go out; an inserted
        // tip with both ids null stays local.
        return new Select()
                .from(getEntityClass())
                .where("isInserted = 1")
                .and("(orderId is not null or timeClockId is not null)")
                .execute();
    }
}
