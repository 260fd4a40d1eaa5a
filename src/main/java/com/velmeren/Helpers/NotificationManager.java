package com.velmeren.Helpers;

import android.os.Handler;
import android.os.Looper;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.ICSyncManager;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Online order notifications: while started, the back office is asked at a fixed interval for
 * online orders not yet prepared; the ones found are downloaded and announced with the
 * ONLINE_ORDER_DOWNLOAD_FINISHED event (sound, notification slip, badge).
 */
public class NotificationManager {
    private static final int CHECK_INTERVAL = 30 * 1000;
    private static final String ONLINE_ORDER_DOWNLOAD_FINISHED = "ONLINE_ORDER_DOWNLOAD_FINISHED";

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final ICSyncManager sSyncManager = new ICSyncManager();
    private static boolean sIsStarted = false;

    private static final Runnable sCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (!sIsStarted) {
                return;
            }
            if (UserSession.getInstance().isOpened() && DBCompany.canReceiveOnlineOrders()) {
                Map<String, Object> params = new HashMap<>();
                params.put("shippingStatusId", Shipping.Status.NotYetShipped.getId());
                sSyncManager.addSyncScenario(ICSyncScenario.ordersSearchSyncScenario(params, ONLINE_ORDER_DOWNLOAD_FINISHED));
            }
            sHandler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    /**
     * Starts the checks when the device receives online orders (RECEIVE_ONLINE_ORDERS).
     */
    public static void start(Callback<Object> callback) {
        if (!sIsStarted && Settings.getBool("RECEIVE_ONLINE_ORDERS")) {
            sIsStarted = true;
            LogManager.log("NotificationManager > online order checks started");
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
            LogManager.log("NotificationManager > online order checks stopped");
        }
        if (callback != null) {
            callback.onSuccess(false);
        }
    }

    public static void restart(final Callback<Object> callback) {
        stop(null);
        start(callback);
    }
}
