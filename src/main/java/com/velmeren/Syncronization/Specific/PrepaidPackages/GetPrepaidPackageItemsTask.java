/*
 * Fetches prepaid package items for a customer through SpecialCustomerGetTask. After import, it
 * gives them to the listener as DBOrderPackageItem items and then broadcasts a data change for
 * that model.
 */
package com.velmeren.Syncronization.Specific.PrepaidPackages;

import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.SpecialCustomerGetTask;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;

import java.util.List;

public class GetPrepaidPackageItemsTask extends SpecialCustomerGetTask<List<DBOrderPackageItem>> {
    private static final String mResourceUrl = "pos/packages";

    public GetPrepaidPackageItemsTask(int mode, Integer customerId, TaskWithResultCompletionListener<List<DBOrderPackageItem>> listener) {
        super(mode, customerId, listener, mResourceUrl, DBOrderPackageItem.class);
    }

    @Override
    protected void onImportedObtainedEntities(List<? extends SyncableEntity> entities) {
        notifyCompletionListeners(true, null, ListHelper.convert(DBOrderPackageItem.class, entities));
        // The broadcast is sent after the listener call, so the listener receives the items before
        // the change broadcast goes out.
        IntentBuilder.dataDidChange(DBOrderPackageItem.class).broadcast();
    }
}
