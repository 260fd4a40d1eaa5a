/*
 * Handles an uncaught exception by logging it with device info, recording crash analytics, closing
 * the current activity's task, scheduling a relaunch while the stored attempt counter stays at
 * most three, and exiting the process.
 */
package com.velmeren.Helpers;

import android.app.Activity;

import com.velmeren.DB.Models.DBDeviceInfo;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LogManager;

public class DefaultExceptionHandler extends ActivityManagerBase implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Clears the default handler first so a failure inside this method does not re-enter it.
        Thread.setDefaultUncaughtExceptionHandler(null);

        try {
            LogManager.log("+++++++++++ APP CRASHED +++++++++++");
            LogManager.log(e);
            DBDeviceInfo.logDeviceInfo();
        } catch (Exception ignored) {
            // avoid a situation when we can't even log the exception here
        }

        DeviceManager.recordException("App Crashed");

        try {
            DeviceManager.recordAnalyticsEvent("app_crashed", e);
        } catch (Exception ignored) {}

        try {
            Activity activity = ActivityManagerBase.getActivity();
            if(activity != null) {
                activity.finishAffinity();
            }
        } catch (Exception ignored) {}

        // and we'll try to relaunch the app
        final int MAX_ATTEMPTS = 3;
        final String APP_RELAUNCH_ATTEMPTS = Settings.APP_RELAUNCH_ATTEMPTS;
        // The counter persists in settings across crashes; e.g. stored 2 gives attempt 3,
        // relaunched after a delay of 6, while stored 3 gives 4 and no relaunch.
        int attempts = Settings.getInt(APP_RELAUNCH_ATTEMPTS) + 1;
        if(attempts <= MAX_ATTEMPTS) {
            ICDevice.scheduleAppLaunchAfterDelay(getApplicationContext(), 2 * attempts);
            Settings.commitInt(APP_RELAUNCH_ATTEMPTS, attempts);
        }

        System.exit(2); // finish the current instance of the app
    }
}
