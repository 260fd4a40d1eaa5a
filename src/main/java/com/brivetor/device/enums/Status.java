/*
 * Tells whether a peripheral is currently switched on or off.
 */
package com.brivetor.device.enums;

/**
 * State of a peripheral.
 */
public enum Status {
    ENABLED, DISABLED
}
