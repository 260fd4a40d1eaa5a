package com.brivetor.device.inventory;

/**
 * The printer models that the library drives.
 */
public enum PrinterSupported {
    RONGTA
}
