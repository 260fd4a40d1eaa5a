/*
 * Pushes walk-in customer records to "location/walkin/customers" through the generic entity put
 * task, always as updates and never as inserts. The constructor is private, so callers go through
 * runInBackground, which builds a task for one entity or a list and starts it with execute().
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.EntitiesPutTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WalkInCustomersPutTask extends EntitiesPutTask {

    private final List<DBWalkInCustomer> mEntities;

    private WalkInCustomersPutTask(List<DBWalkInCustomer> walkInCustomers) {
        super("location/walkin/customers", DBWalkInCustomer.class);
        mEntities = walkInCustomers;
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToInsert() {
        // Nothing is ever sent as an insert.
        return new ArrayList<>();
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToUpdate() {
        // Copying through a SyncableEntity array turns the List of DBWalkInCustomer into a List of
        // SyncableEntity; the result is fixed-size.
        return Arrays.asList(mEntities.toArray(new SyncableEntity[0]));
    }

    public static void runInBackground(List<DBWalkInCustomer> entities) {
        new WalkInCustomersPutTask(entities).execute();
    }

    public static void runInBackground(DBWalkInCustomer entity) {
        // Wraps the single customer in a list so both overloads share one task path.
        ArrayList<DBWalkInCustomer> entities = new ArrayList<>();
        entities.add(entity);
        new WalkInCustomersPutTask(entities).execute();
    }
}
