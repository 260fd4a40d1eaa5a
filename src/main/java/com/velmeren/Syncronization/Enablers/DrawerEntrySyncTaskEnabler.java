/*
 * Enables the drawer entry sync task whenever the current cash register state is anything other
 * than Disabled.
 */
package com.velmeren.Syncronization.Enablers;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.isskit.Synchronization.SyncTask;

public class DrawerEntrySyncTaskEnabler implements SyncTask.Enabler {
    @Override
    public boolean isEnabled() {
        return DBCashRegister.getCurrentState() != DBCashRegister.State.Disabled;
    }
}
