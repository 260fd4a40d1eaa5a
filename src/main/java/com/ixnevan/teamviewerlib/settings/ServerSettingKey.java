/*
 * Server choice keys, stored under scope, enum name and constant name.
 */
package com.ixnevan.teamviewerlib.settings;

/**
 * Keys of the server choice kept by {@link Settings}.
 */
public enum ServerSettingKey {
    P_USE_TESTMASTER_KEYS,
    P_USES_CUSTOM_SERVER,
    P_CUSTOM_SERVER
}
