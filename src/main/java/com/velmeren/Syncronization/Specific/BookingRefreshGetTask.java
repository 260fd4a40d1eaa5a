/*
 * A standard get that always asks with version 1 and never stores the row version it gets back, so
 * a bookings refresh leaves the saved sync position unchanged.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

public class BookingRefreshGetTask extends StandardGetTask {

    public BookingRefreshGetTask(String resource, Map<String, Object> params, Class<? extends SyncableEntity> modelClass) {
        super(resource, params, modelClass);
    }

    @Override
    protected void performHttpRequest() {
        // Set on every request, replacing any "version" value the caller put in params.
        getParams().put("version", 1);
        super.performHttpRequest();
    }

    @Override
    protected void updateRowVersion(Long rowVersion) {
        // Do not update rowversion for bookings refresh
    }
}
