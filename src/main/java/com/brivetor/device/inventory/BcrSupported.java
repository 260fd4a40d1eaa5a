package com.brivetor.device.inventory;

/**
 * The barcode reader models that the library drives.
 */
public enum BcrSupported {
    NUMA, HONEYWELL_N3680
}
