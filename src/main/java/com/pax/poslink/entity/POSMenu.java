/*
 * Lists menu identifiers as enum constants; ordinal() and values() follow declaration order, so
 * inserting a constant shifts later ordinals.
 */
package com.pax.poslink.entity;

public enum POSMenu {
    ABOUT, ACCESSIBILITY, ACCOUNTS, APPS, BATTERY, BT, BT_TETHER, DATA_USAGE, DATE, DISPLAY, GL_AIRPLANE,
    GOOGLE, LANGUAGE, LOCATION, MEMORY, MORE, NOTIFICATION, PASSWORD, PRINTING, PRIVACY, QS_AIRPLANE, QS_BT, QS_DATA, QS_DND,
    QS_HOTSPOT, QS_INVERSION, QS_LTE, QS_SAVER, QS_SETTING, QS_WIFI, SECURITY, SIM, STORAGE, UPDATES, WIFI;
}
