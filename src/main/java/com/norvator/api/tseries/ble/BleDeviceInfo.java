/*
 * Immutable pair of name and address, filled from a scan result by BleScanDeviceHandler, with no
 * checks on either value.
 */
package com.norvator.api.tseries.ble;

/**
 * A BLE terminal found by a scan: its name and address (the ID to connect to).
 */
public class BleDeviceInfo {
    private final String mName;
    private final String mAddress;

    public BleDeviceInfo(String name, String address) {
        mName = name;
        mAddress = address;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }
}
