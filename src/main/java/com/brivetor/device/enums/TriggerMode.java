/*
 * Selects whether the reader scans on its trigger or by itself.
 */
package com.brivetor.device.enums;

/**
 * When a barcode reader scans: on its trigger, or on its own when something is presented.
 */
public enum TriggerMode {
    MANUAL, AUTO
}
