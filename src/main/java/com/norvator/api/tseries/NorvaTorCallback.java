package com.norvator.api.tseries;

import com.norvator.api.tseries.ble.BleDeviceInfo;

/**
 * Receives hardware events from the POS SDK: BLE discovery and connection, port and scanner data,
 * the cash drawer, and printer sensors and errors.
 */
public interface NorvaTorCallback {
    void onBleDiscoveredDevice(BleDeviceInfo device);

    void onBleError(int errCode);

    void onBleConnectionStatusUpdate(String macAddress, int status);

    /**
     * Only the first len bytes of data are valid.
     */
    void onPortDataReceived(int portId, byte[] data, int len);

    void onScannerDataReceived(int portId, byte[] data, int len);

    void onCashDrawerStatusUpdate(final int status);

    void onPrinterAutocutterError();

    void onPrinterAutomaticRecoveryError();

    void onPrinterHeadError();

    void onPrinterPlatenSensor(int status);

    void onPrinterDrawerSensor(int status);

    void onPrinterOutOfPaperSensor(int status);

    void onPrinterPaperNearEndSensor(int status);

    void onPrinterPaperJamError();

    void onPrinterPaperFeedByTheSwitch(int status);

    void onPrinterPaperFeedMotorDrive(int status);
}
