/*
 * Session setting keys; their ordinals reach int listeners, e.g. P_MOVE_DETECTION gives 2.
 */
package com.ixnevan.teamviewerlib.settings;

/**
 * Keys of the session settings kept by {@link Settings}.
 */
public enum SettingKey {
    P_CQS_LAST_CONFIGURATION_ID,
    P_CQS_LAST_INSTANTSUPPORT_SESSIONID,
    P_MOVE_DETECTION,
    P_REGISTERED_CLIENT_ID
}
