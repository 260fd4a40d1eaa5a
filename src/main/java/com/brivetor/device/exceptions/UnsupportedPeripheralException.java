/*
 * Checked exception that keeps the name of the missing peripheral beside the message, which is
 * passed through unchanged.
 */
package com.brivetor.device.exceptions;

/**
 * The peripheral does not exist on this platform.
 */
public class UnsupportedPeripheralException extends Exception {
    private final String peripheral;

    public UnsupportedPeripheralException(String message, String peripheral) {
        super(message);
        this.peripheral = peripheral;
    }

    public String getPeripheral() {
        return peripheral;
    }
}
