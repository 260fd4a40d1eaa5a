/*
 * Checked exception that carries a message, for failed Bluetooth link operations.
 */
package com.pax.poslink.bluetooth;

/**
 * A failed Bluetooth link operation.
 */
public class BluetoothException extends Exception {

    public BluetoothException(String message) {
        super(message);
    }
}
