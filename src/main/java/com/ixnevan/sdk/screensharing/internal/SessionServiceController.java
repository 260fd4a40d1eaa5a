/*
 * Keeps a TVSessionService running, with a notification, while the app's UI is hidden during a
 * session. A lifecycle listener, attached by register(), marks the app visible to the notification
 * path on a memory trim and picks the text by state: connected first, then session started, then
 * waiting. The first notification starts the service, later ones re-post it while it runs, and
 * memory recovery or unregister() stops it. The session callbacks update the flags under the lock
 * and refresh the notification only while the UI is hidden.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.api.TVSessionService;
import com.ixnevan.teamviewerlib.gui.MessageDisplay;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controller for the {@link TVSessionService} which will be called from the session controller
 * on important session lifecycle events.
 *
 * This controller is responsible to start the service if it is needed.
 * It automatically stops the service if it is no longer needed.
 */
public class SessionServiceController {

    private final ApplicationLifecycleHandler lifecycleHandler;
    private final Context appContext;
    /**
     * compareAndSet on this flag makes each start or stop act at most once per transition. A
     * repeated call only logs a warning.
     */
    private final AtomicBoolean serviceRunning = new AtomicBoolean(false);
    /**
     * True from a memory trim until the next recovery, which is the span during which
     * notifications are shown.
     */
    private boolean visible = false;
    private boolean sessionActive = false;
    private String sessionName = "";
    /**
     * Set by onConnected and cleared by onSessionEnded. It outranks sessionActive when a
     * notification is chosen.
     */
    private boolean connectedFlag = false;
    private final Object lock = new Object();
    /**
     * Set on pause and cleared on resume, so it names the activity to return to while the app is
     * in the background.
     */
    private Class<? extends Activity> activityClass = null;
    private final ApplicationLifecycleHandler.LifecycleListener lifecycleListener =
            new ApplicationLifecycleHandler.LifecycleListener() {

        @Override
        public void onMemoryTrimmed() {
            synchronized (lock) {
                visible = true;
                if (connectedFlag) {
                    showStillConnectedNotification();
                }
                else if (sessionActive) {
                    showSessionStartedNotification();
                }
                else {
                    showWaitingNotification();
                }
            }
        }

        @Override
        public void onMemoryRecovered() {
            synchronized (lock) {
                visible = false;
            }

            // Called outside the lock. stopService's own compareAndSet guard turns a call with no
            // running service into a logged no-op.
            stopService();
        }

        @Override
        public void onResumed(Activity activity) {
            activityClass = null;
        }

        @Override
        public void onPaused(Activity activity) {
            activityClass = activity.getClass();
        }
    };

    public SessionServiceController(Context context, ApplicationLifecycleHandler lifecycleHandler) {
        this.lifecycleHandler = lifecycleHandler;
        this.appContext = context.getApplicationContext();
    }

    public void register() {
        lifecycleHandler.addListener(lifecycleListener);
    }
    public void unregister() {
        lifecycleHandler.removeListener(lifecycleListener);
        // The check avoids the "not running" warning when no service was ever started.
        if (serviceRunning.get()) {
            stopService();
        }
    }

    public void onSessionStarted(String clientName) {
        // The name is stored before the notification is built, because
        // showSessionStartedNotification formats it into its text.
        sessionName = clientName;
        synchronized (lock) {
            sessionActive = true;
            if (visible) {
                showSessionStartedNotification();
            }
        }
    }

    /**
     * Only flags change here, so a running service and its notification stay until memory recovery
     * or unregister().
     */
    public void onSessionEnded() {
        synchronized (lock) {
            sessionActive = false;
            connectedFlag = false;
        }
    }

    public void onConnected() {
        synchronized (lock) {
            connectedFlag = true;
            if (visible) {
                showStillConnectedNotification();
            }
        }
    }

    private void startService(String title, String content, String tickerText) {
        // Only the caller that flips the flag from false to true sends the start intent.
        if (!serviceRunning.compareAndSet(false, true)) {
            Logging.warning("SessionServiceController", "startService: Service already running");
            return;
        }

        Notification notification = MessageDisplay.createNotification(title, content, tickerText,
                R.drawable.tv_notification_icon, false, createContentIntent(),
                Notification.DEFAULT_LIGHTS);
        Intent startIntent = new Intent(appContext, TVSessionService.class);
        // The built notification goes to TVSessionService as an intent extra under this key.
        startIntent.putExtra("com.ixnevan.service.notification", notification);
        appContext.startService(startIntent);
    }

    private void stopService() {
        if (!serviceRunning.compareAndSet(true, false)) {
            Logging.warning("SessionServiceController", "stopService: Service not running");
            return;
        }

        Intent intent = new Intent(appContext, TVSessionService.class);
        appContext.stopService(intent);
    }

    private void showWaitingNotification() {
        // Set up tick text, title and more information
        final String title = appContext.getString(R.string.tv_teamviewer);
        final String notificationText =
                appContext.getString(R.string.tv_qs_notification_waiting_content);
        final String tickerText =
                appContext.getString(R.string.tv_qs_notification_waiting_content);
        if (serviceRunning.get()) {
            Notification notification = MessageDisplay.createNotification(title, notificationText, tickerText,
                    R.drawable.tv_notification_icon, false, createContentIntent(),
                    Notification.DEFAULT_LIGHTS);
            // While the service runs, the notification is updated by posting it with id 1, not by
            // starting the service again.
            MessageDisplay.showNotification(notification, 1);
        }
        else {
            startService(title, notificationText, tickerText);
        }
    }

    private void showSessionStartedNotification() {
        // Set up tick text, title and more information
        final String title = appContext.getString(R.string.tv_teamviewer);
        final String text = HelperFuncs.formatString2(R.string.tv_rs_event_session_started,
                sessionName);
        if (serviceRunning.get()) {
            Notification notification = MessageDisplay.createNotification(title, text, text,
                    R.drawable.tv_notification_icon, false,
                    createContentIntent(), Notification.DEFAULT_LIGHTS);
            MessageDisplay.showNotification(notification, 1);
        }
        else {
            startService(title, text, text);
        }
    }

    private void showStillConnectedNotification() {
        // Set up tick text, title and more information
        final String title = appContext.getString(R.string.tv_teamviewer);
        final String tickertext = appContext.getString(R.string.tv_tickertext_still_connected);
        if (serviceRunning.get()) {
            Notification notification = MessageDisplay.createNotification(title, tickertext, tickertext,
                    R.drawable.tv_notification_icon, false,
                    createContentIntent(), Notification.DEFAULT_LIGHTS);
            MessageDisplay.showNotification(notification, 1);
        }
        else {
            startService(title, tickertext, tickertext);
        }
    }

    private Intent createContentIntent() {
        final Intent result;
        // If MainActivity was paused, for example, the intent targets MainActivity with SINGLE_TOP
        // and CLEAR_TOP, so an existing instance is brought forward rather than duplicated. With
        // no recorded class, the package's launch intent is used in a new task.
        if (activityClass == null) {
            // We don't know where we were or don't have control over that activity, therefore start
            // the app again
            Logging.warning("SessionServiceController", "Using launcher intent for notification.");

            PackageManager packageManager = appContext.getPackageManager();
            result = packageManager.getLaunchIntentForPackage(appContext.getPackageName());
            result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        else {
            result = new Intent(appContext, activityClass);
            result.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        return result;
    }
}
