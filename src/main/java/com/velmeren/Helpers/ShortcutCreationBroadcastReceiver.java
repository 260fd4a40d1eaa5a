/*
 * Receives the broadcast sent once an app shortcut is created, logs it, and calls
 * ICAppearanceManager.showHomeScreen only when the intent asks for it.
 */
package com.velmeren.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velmeren.isskit.Helpers.LogManager;

public class ShortcutCreationBroadcastReceiver extends BroadcastReceiver {
    public static final String EXTRA_SHOW_HOME_SCREEN = "EXTRA_SHOW_HOME_SCREEN";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogManager.log("App shortcut created");

        // A missing extra defaults to false, so only senders that set it trigger the call.
        if (intent.getBooleanExtra(EXTRA_SHOW_HOME_SCREEN, false)) {
            ICAppearanceManager.showHomeScreen(context);
        }
    }
}
