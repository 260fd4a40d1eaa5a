/*
 * Checked exception naming the peripheral and the method it cannot perform; the message is kept as
 * given, and the value-specific subclass builds on it.
 */
package com.brivetor.device.exceptions;

/**
 * The peripheral exists but cannot do what the method asks.
 */
public class UnsupportedPeripheralMethodException extends Exception {
    private final String method;
    private final String peripheral;

    public UnsupportedPeripheralMethodException(String message, String method, String peripheral) {
        super(message);
        this.method = method;
        this.peripheral = peripheral;
    }

    public String getMethod() {
        return method;
    }

    public String getPeripheral() {
        return peripheral;
    }
}
