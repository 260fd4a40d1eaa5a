/*
 * Runs as a started, unbound service that moves itself to the foreground with the Notification
 * passed as an intent extra, and leaves the foreground when it is destroyed.
 */
package com.ixnevan.sdk.screensharing.api;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the app in the foreground while a session runs in the background; started by
 * SessionServiceController with the notification to show.
 */
public class TVSessionService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra leaves the service running without foreground status.
        Notification notification = intent != null
                ? (Notification) intent.getParcelableExtra("com.ixnevan.service.notification") : null;
        if (notification != null) {
            // The id is fixed at 1, so a repeated start replaces the same notification.
            startForeground(1, notification);
        }
        // A killed process does not bring the service back.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
