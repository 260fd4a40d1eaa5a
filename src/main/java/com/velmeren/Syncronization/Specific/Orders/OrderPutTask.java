/*
 * Uploads finalized orders. It first finalizes completed orders, then selects inserted orders that
 * are not on hold and have a finalized date. When the current company enables tip adjustment,
 * orders still waiting for a tip adjustment are held back.
 */
package com.velmeren.Syncronization.Specific.Orders;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Synchronization.StandardPutTask;

import java.util.List;

public class OrderPutTask extends StandardPutTask {
    public OrderPutTask(String resourceUrl) {
        super(resourceUrl, DBOrder.class);
    }

    @Override
    protected void prepareEntitiesInBackground() {
        DBOrder.finalizeCompletedOrdersIfNeeded();

        super.prepareEntitiesInBackground();
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToInsert() {
        List<SyncableEntity> entities = new Select().from(DBOrder.class)
                .where("isInserted = 1")
                .and("isOnHold = 0")
                .and("finalizedDate is not null")
                .execute();

        DBCompany company = DBCompany.currentCompany();
        // With no current company, or with tip adjustment off, every selected order is returned.
        if (company != null && company.isTipAdjustEnabled()) {
            return ListHelper.filter(entities, new ListHelper.ItemDelegate<SyncableEntity, Boolean>() {
                @Override
                public Boolean getItem(SyncableEntity item) {
                    if (item instanceof DBOrder) {
                        DBOrder order = (DBOrder) item;
                        // An order passes if it cannot take a tip adjustment or has already been
                        // adjusted; an adjustable order whose isTipAdjusted is false is left out
                        // of this upload.
                        return !order.isTipAdjustable() || order.isTipAdjusted;
                    }

                    // Any entity that is not a DBOrder is dropped.
                    return false;
                }
            });
        }

        return entities;
    }
}
