/*
 * Callback for an int setting change, given the key's ordinal and the new value.
 */
package com.ixnevan.teamviewerlib.settings;

/**
 * Told when an int setting changes; id is the key's ordinal.
 */
public interface SettingsListener {
    void onSettingChanged(int id, int value);
}
