/*
 * Tells whether the printer is attached over serial or over USB.
 */
package com.brivetor.device.enums;

/**
 * How a printer is attached.
 */
public enum ConnectionType {
    SERIAL, USB
}
