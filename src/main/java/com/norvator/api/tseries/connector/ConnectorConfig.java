/*
 * Holds the settings for opening one connector. Each constructor sets commType to its IConnector
 * constant and fills only the fields of that kind; the other fields keep Java defaults (0 or
 * null). A BleConnector reads readUuid and writeUuid, while ComConnector uses only portName.
 */
package com.norvator.api.tseries.connector;

import java.util.UUID;

/**
 * How to open a peripheral's port: a COM port (commType 1) with its line settings, a USB device
 * (commType 2) by vendor and product ID, or BLE characteristics (commType 3) to read and write.
 */
public class ConnectorConfig {
    public int commType;
    public String name;

    public String portName;
    public int baudRate;
    public int dataBit;
    public int parity;
    public int stopBit;

    public int usbVid;
    public int usbPid;
    /**
     * Set to the name by the USB constructor; the other constructors leave it null.
     */
    public String mUsbIdentify;

    /**
     * Either UUID may be null; BleConnector then skips that direction.
     */
    public UUID readUuid;
    public UUID writeUuid;

    public ConnectorConfig(String name, String portName, int baudRate, int dataBit, int parity, int stopBit) {
        this.commType = IConnector.TYPE_COM;
        this.name = name;
        this.portName = portName;
        this.baudRate = baudRate;
        this.dataBit = dataBit;
        this.parity = parity;
        this.stopBit = stopBit;
    }

    public ConnectorConfig(String name, int usbVid, int usbPid) {
        this.commType = IConnector.TYPE_USB;
        this.name = name;
        this.usbVid = usbVid;
        this.usbPid = usbPid;
        this.mUsbIdentify = name;
    }

    public ConnectorConfig(String name, UUID readUuid, UUID writeUuid) {
        this.commType = IConnector.TYPE_BLE;
        this.name = name;
        this.readUuid = readUuid;
        this.writeUuid = writeUuid;
    }
}
