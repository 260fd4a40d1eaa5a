/*
 * Debug option keys, stored under scope, enum name and constant name.
 */
package com.ixnevan.teamviewerlib.settings;

/**
 * Keys of the debug options kept by {@link Settings}.
 */
public enum DebugSettingKey {
    P_CUSTOM_ROUTER,
    P_CLIENT_STATISTICS_DEBUG
}
