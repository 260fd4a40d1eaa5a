/*
 * Defines the contract of a peripheral manager. Peripherals are registered with their connector
 * configs by category and the active ones are marked; connect() then takes a callback that
 * receives per-port status. The BLE manager in this document expects these calls in that order.
 */
package com.norvator.api.tseries.base;

import android.content.Context;

import com.norvator.api.tseries.connector.ConnectorConfig;

/**
 * Keeps the peripherals of a terminal by device category, marks the ones in use, and opens and
 * closes their ports. Connection status: 2 connected, 0 disconnected.
 */
public abstract class BasePeripheralManager {
    public interface DeviceConnectionStatusCallback {
        /**
         * The BLE manager calls this on the main thread and passes the terminal's address as
         * deviceName.
         */
        void onConnectionStatusUpdate(int portID, String deviceName, int status);
    }

    public abstract void initialize(Context context);

    public abstract void release();

    public abstract void clearPeripheral();

    public abstract void addPeripheral(BasePosPeripheral peripheral, ConnectorConfig config);

    public abstract BasePosPeripheral getPeripheral(int portID);

    public abstract BasePosPeripheral getPeripheral(String categoryID);

    public abstract void setActionPeripheral(String deviceCategory);

    public abstract boolean canConnectPeripheral(String deviceCategory);

    public abstract boolean connect(DeviceConnectionStatusCallback callback);

    public abstract void disconnect();
}
