/*
 * Tells whether the app may turn the reader on and off.
 */
package com.brivetor.device.enums;

/**
 * How far the app can switch a barcode reader on and off: not at all, or fully.
 */
public enum BcrEnableControl {
    NONE, FULL
}
