/*
 * Uploads order receipts as order child rows, with different error and state handling. Timeout and
 * connection failures are handled as a processed response with null JSON instead of an error.
 * Entities are passed on without invalidating their properties and keep their modified state.
 * After preparation, receipts still flagged as inserted are deleted.
 */
package com.velmeren.Syncronization.Specific.Orders;

import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ICException;

import java.util.ArrayList;
import java.util.List;

public class OrderReceiptPutTask extends OrderChildPutTask {
    public OrderReceiptPutTask(String resourceUrl, Class<? extends OrderChildObject> tableClass) {
        super(resourceUrl, tableClass);
    }

    @Override
    protected void prepareEntities() {
        super.prepareEntities();

        // Receipts still in the inserted state are deleted locally
        deleteInsertedEntities();
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        ICException exception = new ICException(e);
        // For these two error kinds, onReceivedJsonDidProcess is called with null, so the listener
        // is not given an error; every other error goes to the base handling.
        if (exception.isTimeoutError() || exception.isConnectionError()) {
            onReceivedJsonDidProcess(null);
        } else {
            super.notifyListenerOfError(e);
        }
    }

    @Override
    protected List<SyncableEntity> invalidatePropertyValuesOfObjects(List<SyncableEntity> entities) {
        // Returns a new list with the same entities, leaving their property values as they are.
        List<SyncableEntity> objects = new ArrayList<>();
        objects.addAll(entities);

        return objects;
    }

    @Override
    protected void clearModifiedStateOfObjects(List<SyncableEntity> entities) {
        // Receipt entities keep their modified state
    }

    private void deleteInsertedEntities() {
        for (SyncableEntity entity : getInsertedObjects()) {
            entity.delete();
        }
    }
}
