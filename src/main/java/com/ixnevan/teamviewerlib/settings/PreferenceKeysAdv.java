/*
 * Advanced preference key, stored by Settings under scope, enum name and constant.
 */
package com.ixnevan.teamviewerlib.settings;

/**
 * Keys of the advanced preferences kept by {@link Settings}.
 */
public enum PreferenceKeysAdv {
    P_ADV_HIDE_ONLINESTATE_OF_TV
}
