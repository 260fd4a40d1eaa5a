/*
 * Reads an optional int extra and distinguishes an absent key, returned as null, from a present
 * one.
 */
package com.velmeren.Helpers.Intents;

import android.content.Intent;
import android.os.Bundle;

public final class IntentExtras {
    public static Integer getInt(String key, Intent intent) {
        // Delegates with 0, which is returned only when the key exists but its value cannot be
        // read as an int.
        return getInt(key, intent, 0);
    }

    // Returns null when the extra is absent
    public static Integer getInt(String key, Intent intent, int defaultValue) {
        Bundle bundle = intent.getExtras();
        // A missing extras bundle also counts as absent.
        if (bundle != null && bundle.containsKey(key)) {
            return intent.getIntExtra(key, defaultValue);
        }

        return null;
    }
}
