package com.velmeren.Syncronization.Specific.Orders;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Derivatives.OrderAndOrderItemChildObject;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.List;

/**
 * Like OrderChildPutTask, but these rows also need their order item parent resolved before upload.
 */
public class OrderAndOrderItemChildPutTask extends OrderChildPutTask {
    public OrderAndOrderItemChildPutTask(String resourceUrl, Class<? extends OrderAndOrderItemChildObject> tableClass) {
        super(resourceUrl, tableClass);
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToInsert() {
        try {
            // Fills in missing server IDs from the mobile IDs. The order lookup is limited to
            // orders finalized on this device, while the order item lookup has no such limit. An
            // existing order ID is kept; a subquery with no match leaves the column NULL.
            String sql = String.format(
                    "UPDATE %s SET orderId = COALESCE(orderId, " +
                            "(SELECT O.id FROM DBOrder AS O WHERE orderMobileId = O.mobileId AND O.finalizedDeviceId = '%s')), " +
                            "orderItemId = " +
                            "(SELECT OI.id FROM DBOrderItem AS OI WHERE orderItemMobileId = OI.mobileId) " +
                            "WHERE orderId IS NULL OR orderItemId is NULL",
                    getEntityClass().getSimpleName(), ICDevice.getDeviceId()
            );
            ActiveAndroid.getDatabase().execSQL(sql);
        } catch (Exception e) {
            // A failed fix-up is only logged; the rows that are still unresolved are then filtered
            // out by the query below.
            LogManager.log(e, "Failed to fix parent-child relationships.");
        }

        // Rows wait until both parents have server IDs, so no child is sent pointing at a parent
        // that is not there.
        return new Select().from(getEntityClass()).where("isInserted = 1").and("orderId is not null")
                .and("orderItemId is not null").execute();
    }
}
