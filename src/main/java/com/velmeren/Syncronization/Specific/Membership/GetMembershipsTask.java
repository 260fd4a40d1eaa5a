/*
 * Fetches memberships through the SpecialCustomerGetTask flow, passing no customer ID. Once the
 * base has imported the obtained entities, it hands them to the listener as DBMembershipInfo
 * items.
 */
package com.velmeren.Syncronization.Specific.Membership;

import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.SpecialCustomerGetTask;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;

import java.util.List;

public class GetMembershipsTask extends SpecialCustomerGetTask<List<DBMembershipInfo>> {
    private static final String mResourceUrl = "pos/memberships";

    public GetMembershipsTask(int mode, TaskWithResultCompletionListener<List<DBMembershipInfo>> listener) {
        super(mode, null, listener, mResourceUrl, DBMembershipInfo.class);
    }

    @Override
    protected void onImportedObtainedEntities(List<? extends SyncableEntity> entities) {
        // ListHelper.convert turns the imported entities into DBMembershipInfo items, and success
        // is reported with no error message.
        notifyCompletionListeners(true, null, ListHelper.convert(DBMembershipInfo.class, entities));
    }
}
