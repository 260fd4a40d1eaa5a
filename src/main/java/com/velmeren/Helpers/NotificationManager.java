/*
 * Polls for online orders that are not yet shipped, and tracks for each order id whether a
 * downloaded order shows as new, updated or seen. start registers the download receiver and posts
 * the check runnable. The runnable re-posts itself on the main looper while the started flag
 * holds, and each run queues an orders search that ends with the ONLINE_ORDER_DOWNLOAD_FINISHED
 * event. The receiver loads the orders it found and compares each one's status:balance signature
 * with the one stored last time. Both maps are static, so they survive stop and restart and last
 * as long as the process.
 */
package com.velmeren.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.ICSyncManager;
import com.velmeren.Syncronization.Specific.EntitiesSearchTask;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Online order notifications: while started, the back office is asked at a fixed interval for
 * online orders not yet prepared; the ones found are downloaded and announced with the
 * ONLINE_ORDER_DOWNLOAD_FINISHED event (sound, notification slip, badge). Each downloaded order
 * is marked new (1) the first time and updated (2) when its status or balance changed, until it
 * is seen (0).
 */
public class NotificationManager {
    private static final int STATE_SEEN = 0;
    private static final int STATE_NEW = 1;
    private static final int STATE_UPDATED = 2;

    /**
     * Keyed by order id; an id with no entry reads as seen (0). This class only adds or overwrites
     * entries.
     */
    private static final Map<Integer, Integer> sOrderStates = new HashMap<>();
    /**
     * Holds the last signature seen for each order id; no entry means the order has never been
     * downloaded.
     */
    private static final Map<Integer, String> sOrderSignatures = new HashMap<>();

    private static final BroadcastReceiver sOrdersDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Integer> orderIds = intent.getIntegerArrayListExtra(EntitiesSearchTask.ENTITIES_IDS);
            if (orderIds == null || orderIds.isEmpty()) {
                return;
            }
            List<DBOrder> orders = SyncableEntity.queryForAllWithFieldIn(DBOrder.class, "id", orderIds.toArray()).execute();
            for (DBOrder order : orders) {
                // For example, status 3 with balance 12.5 gives "3:12.5", and a change to either
                // value gives a different signature.
                String signature = order.shippingStatusId + ":" + order.balance;
                // put returns the previous value, so one call stores the new signature and also
                // tells a first download (null) from a repeat.
                String lastSignature = sOrderSignatures.put(order.id, signature);
                if (lastSignature == null) {
                    sOrderStates.put(order.id, STATE_NEW);
                } else if (!lastSignature.equals(signature)) {
                    sOrderStates.put(order.id, STATE_UPDATED);
                }
            }
        }
    };

    public static int getOrderNotificationState(DBOrder order) {
        // A null order, or one never downloaded, reads as STATE_SEEN.
        Integer state = order != null ? sOrderStates.get(order.id) : null;
        return state != null ? state : STATE_SEEN;
    }

    public static void setOrderNotificationState(DBOrder order, int state) {
        // A null order or an order with no id is ignored. A later download with a changed
        // signature can overwrite the state set here.
        if (order != null && order.id != null) {
            sOrderStates.put(order.id, state);
        }
    }

    private static final int CHECK_INTERVAL = 30 * 1000;
    private static final String ONLINE_ORDER_DOWNLOAD_FINISHED = "ONLINE_ORDER_DOWNLOAD_FINISHED";

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final ICSyncManager sSyncManager = new ICSyncManager();
    /**
     * Keeps a second start from posting a second polling loop, and lets a runnable already queued
     * end itself after stop.
     */
    private static boolean sIsStarted = false;

    private static final Runnable sCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the loop when stop has run since this run was posted, so it is not posted
            // again.
            if (!sIsStarted) {
                return;
            }
            // With the session closed or online orders not allowed for the company, the search is
            // skipped but polling goes on, so checks resume once both hold again.
            if (UserSession.getInstance().isOpened() && DBCompany.canReceiveOnlineOrders()) {
                Map<String, Object> params = new HashMap<>();
                params.put("shippingStatusId", Shipping.Status.NotYetShipped.getId());
                sSyncManager.addSyncScenario(ICSyncScenario.ordersSearchSyncScenario(params, ONLINE_ORDER_DOWNLOAD_FINISHED));
            }
            // Each run schedules the next one CHECK_INTERVAL milliseconds (30 s) later, whether or
            // not it queued a search.
            sHandler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    /**
     * Starts the checks when the device receives online orders (RECEIVE_ONLINE_ORDERS).
     */
    public static void start(Callback<Object> callback) {
        // Nothing starts while RECEIVE_ONLINE_ORDERS is off, and the callback then gets false. It
        // gets true when the checks start now or were already running.
        if (!sIsStarted && Settings.getBool(Settings.RECEIVE_ONLINE_ORDERS)) {
            sIsStarted = true;
            BroadcastManager.observeBroadcast(true, ONLINE_ORDER_DOWNLOAD_FINISHED, sOrdersDownloadedReceiver);
            LogManager.log("NotificationManager > online order checks started");
            // post rather than postDelayed, so the first check runs at once instead of after 30 s.
            sHandler.post(sCheckRunnable);
        }
        if (callback != null) {
            callback.onSuccess(sIsStarted);
        }
    }

    public static void stop(Callback<Object> callback) {
        if (sIsStarted) {
            sIsStarted = false;
            sHandler.removeCallbacks(sCheckRunnable);
            BroadcastManager.observeBroadcast(false, ONLINE_ORDER_DOWNLOAD_FINISHED, sOrdersDownloadedReceiver);
            LogManager.log("NotificationManager > online order checks stopped");
        }
        if (callback != null) {
            // Reports false in both cases, whether or not the checks were running.
            callback.onSuccess(false);
        }
    }

    public static void restart(final Callback<Object> callback) {
        // start re-reads RECEIVE_ONLINE_ORDERS, so a restart after that setting was turned off
        // leaves the checks stopped.
        stop(null);
        start(callback);
    }
}
