/*
 * Callback receiving a boolean setting's previous and new values on a change.
 */
package com.ixnevan.teamviewerlib.settings;

/**
 * Told when a boolean setting changes its value.
 */
public interface BooleanSettingListener {
    void onValueChanged(boolean oldValue, boolean newValue);
}
