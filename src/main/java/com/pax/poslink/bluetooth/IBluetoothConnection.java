/*
 * Raw byte link to the terminal over Bluetooth: connect to an address, then send and receive
 * bytes, with a separate timeout for each direction.
 */
package com.pax.poslink.bluetooth;

/**
 * A Bluetooth byte link to the terminal.
 */
public interface IBluetoothConnection {
    void checkIsConnect();

    void connect(int timeout, String address) throws BluetoothException;

    void disconnect();

    byte[] recv(int len) throws BluetoothException;

    void reset();

    void send(byte[] data) throws BluetoothException;

    void setRecvTimeout(int timeout);

    void setSendTimeout(int timeout);
}
