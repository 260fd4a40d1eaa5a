/*
 * Uploads order child rows through EntitiesPutTask. Before choosing rows to insert, it fills in
 * each child's missing server order ID from the local DBOrder row that has the same mobile ID and
 * was finalized on this device. Only inserted rows that now have an order ID are returned for
 * sending.
 */
package com.velmeren.Syncronization.Specific.Orders;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.EntitiesPutTask;

import java.util.List;

public class OrderChildPutTask extends EntitiesPutTask {
    public OrderChildPutTask(String resourceUrl, Class<? extends OrderChildObject> tableClass) {
        super(resourceUrl, tableClass);
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToInsert() {
        try {
            // The table name is the entity class's simple name. A row whose subquery finds no
            // matching order keeps a NULL orderId and is left out by the select below.
            String sql = String.format(
                "UPDATE %s SET orderId = " +
                    "(SELECT O.id FROM DBOrder AS O WHERE orderMobileId = O.mobileId AND O.finalizedDeviceId = '%s') " +
                    "WHERE orderId IS NULL",
                getEntityClass().getSimpleName(), ICDevice.getDeviceId()
            );
            ActiveAndroid.getDatabase().execSQL(sql);
        } catch (Exception e) {
            LogManager.log(e, "Failed to fix parent-child relationships.");
        }

        return new Select().from(getEntityClass()).where("isInserted = 1").and("orderId is not null").execute();
    }
}
