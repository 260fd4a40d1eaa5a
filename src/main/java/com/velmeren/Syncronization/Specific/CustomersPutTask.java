/*
 * Uploads locally created customers while keeping parent links intact. Before each pass it fills
 * in parent server ids from the parents' mobile ids. It then sends only customers whose parent is
 * resolved or absent. When it finishes it resets and runs again instead of completing.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.StandardPutTask;

import java.util.List;

public class CustomersPutTask extends StandardPutTask {

    public CustomersPutTask() {
        super("v2/customers", DBCustomer.class);
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToInsert() {
        try {
            // update relationships between customers if possible before inserting any
            ActiveAndroid.getDatabase().execSQL("UPDATE DBCustomer SET parentCustomerId = (SELECT P.id FROM DBCustomer AS P WHERE DBCustomer.parentCustomerMobileId = P.mobileId) WHERE parentCustomerMobileId IS NOT NULL AND parentCustomerId IS NULL");
        } catch (Exception e) {
            // A failed link update is only logged. The query below still runs and leaves out the
            // children that are still unresolved.
            LogManager.log(e, "Failed to fix parent-child relationships.");
        }

        // skip child customers that don't have parent customers added yet
        return getEntitiesToInsertQuery().and("not (parentCustomerMobileId is not null and parentCustomerId is null)").execute();
    }

    @Override
    protected void finalizeTask() {
        // Running again lets a child whose parent had no server id on this pass be considered on
        // the next pass.
        reset();
        execute();
    }
}
