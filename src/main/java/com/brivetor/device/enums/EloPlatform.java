/*
 * The hardware platform that the library detected this device as.
 */
package com.brivetor.device.enums;

/**
 * The Elo hardware platforms.
 */
public enum EloPlatform {
    PAYPOINT_1, PAYPOINT_2, PAYPOINT_REFRESH, I_SERIES_1, I_SERIES_2, PUCK, AECM
}
