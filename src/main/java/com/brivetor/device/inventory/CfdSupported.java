package com.brivetor.device.inventory;

/**
 * The customer facing display kinds.
 */
public enum CfdSupported {
    TWO_LINE
}
