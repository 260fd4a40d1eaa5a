/*
 * Base for the app's sync managers; it suppresses sync intent posting and aborts a running sync
 * when the company is about to switch. start registers a receiver for the company-will-switch
 * broadcast before the base sync begins. finalizeSync unregisters it before base finalization, so
 * the receiver is observed only around a sync run.
 */
package com.velmeren.Syncronization.Managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;

public class ICSyncManager extends SyncManager {
    private boolean mIsEventObservationActive = false;

    /**
     * Sync intents are not posted by this manager
     *
     * @param intent the intent that would be posted
     */
    @Override
    protected void postIntent(Intent intent) {
        //intentionally does nothing
    }

    private BroadcastReceiver mCompanyWillSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.log("Aborting sync due to company switch");
            abort();
        }
    };

    /**
     * The flag guard turns repeated enable or disable calls into no-ops, so the receiver is never
     * registered or unregistered twice in a row.
     */
    private synchronized void observeEvents(boolean enable) {
        if (mIsEventObservationActive == enable) {
            return;
        }
        mIsEventObservationActive = enable;

        BroadcastManager.observeBroadcasts(enable, mCompanyWillSwitchReceiver, UserSession.COMPANY_WILL_SWITCH_EVENT);
    }

    @Override
    public void start() {
        observeEvents(true);
        super.start();
    }

    @Override
    protected void finalizeSync() {
        observeEvents(false);
        super.finalizeSync();
    }
}
