/*
 * Static UI helper built around one stored application context. Toasts are posted through
 * Dispatcher.MAIN, notifications are built and posted through NotificationManager, and removals
 * are scheduled on the main looper. The last toast and the foreground-service notification are
 * shared static state. Both are guarded by the MessageDisplay.class lock, which the synchronized
 * blocks and the static synchronized methods share. The message methods do nothing before
 * initialize has run, but the notification methods read the context directly and need it to be
 * set.
 */
package com.ixnevan.teamviewerlib.gui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixnevan.teamviewerlib.helper.Dispatcher;

/**
 * Shows the SDK's short messages as toasts and its session notifications, with the application
 * context given to {@link #initialize(Context)}.
 */
public final class MessageDisplay {
    private static final String CHANNEL_ID = "remote_support";

    /**
     * Holds the application context rather than an Activity, so keeping it statically holds no
     * screen; it stays null until initialize runs.
     */
    private static Context context;
    /**
     * Only the latest toast is kept. Showing a new one drops the old reference without cancelling
     * it, so hideMessage reaches only the latest toast.
     */
    private static Toast currentToast;
    private static Notification serviceNotification;

    private MessageDisplay() {
    }

    public static void initialize(Context c) {
        context = c.getApplicationContext();
    }

    public static void showMessage(int resId) {
        if (context != null) {
            // The string is resolved on the caller's thread before anything is posted.
            showMessage(context.getString(resId));
        }
    }

    public static void showMessage(final String text) {
        // Captured once, so the posted runnable uses the context that was set at call time.
        final Context c = context;
        if (c == null) {
            return;
        }
        Dispatcher.MAIN.post(new Runnable() {
            @Override
            public void run() {
                synchronized (MessageDisplay.class) {
                    currentToast = Toast.makeText(c, text, Toast.LENGTH_LONG);
                    currentToast.show();
                }
            }
        });
    }

    /** Hides the message on screen; the id names the caller's message kind. */
    public static void hideMessage(int id) {
        Dispatcher.MAIN.post(new Runnable() {
            @Override
            public void run() {
                synchronized (MessageDisplay.class) {
                    // The id is not consulted: the current toast, if any, is cancelled and
                    // cleared, so a second call does nothing.
                    if (currentToast != null) {
                        currentToast.cancel();
                        currentToast = null;
                    }
                }
            }
        });
    }

    public static void showToast(Context c, int resId) {
        Toast.makeText(c, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a notification that opens contentIntent; defaults are the Notification.DEFAULT_*
     * flags (sound, vibration, lights).
     */
    public static Notification createNotification(String title, String text, String ticker, int icon,
                                                  boolean autoCancel, Intent contentIntent, int defaults) {
        Notification.Builder builder;
        // From API 26 a notification needs a channel, so one is registered under CHANNEL_ID on
        // every call, with the title as its name and low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle(title).setContentText(text).setTicker(ticker).setSmallIcon(icon)
                .setAutoCancel(autoCancel).setDefaults(defaults);
        if (contentIntent != null) {
            // With request code 0 and FLAG_UPDATE_CURRENT, a later matching intent updates the
            // extras of the existing PendingIntent; FLAG_IMMUTABLE is required from API 31.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    public static void showNotification(Notification notification, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }

    /** Removes the notification after the delay, in milliseconds. */
    public static void removeNotification(final int id, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The context is read when the delay ends, not when the call is made.
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(id);
            }
        }, delayMillis);
    }

    /** The notification that MainService shows when it goes to the foreground. */
    public static synchronized void setNotification(Notification notification) {
        serviceNotification = notification;
    }

    public static synchronized Notification getNotification() {
        return serviceNotification;
    }
}
