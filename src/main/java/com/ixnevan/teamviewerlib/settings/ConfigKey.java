/*
 * Configuration keys, which Settings stores under scope, enum name and constant name.
 */
package com.ixnevan.teamviewerlib.settings;

/**
 * Keys of the configuration state kept by {@link Settings}.
 */
public enum ConfigKey {
    P_IS_LOGGED_IN,
    P_IS_MANAGED_DEVICE,
    P_CLIENT_ID_OF_SESSION,
    P_CLIENT_ID_OF_SERVER,
    P_CLIENT_ID_OF_TSUSER
}
