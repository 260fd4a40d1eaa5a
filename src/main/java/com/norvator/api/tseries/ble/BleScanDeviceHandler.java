/*
 * Wraps the platform LE scanner. startScan resets the set of seen addresses and stores the
 * callback, and each result whose address is new in this scan is reported once as a BleDeviceInfo.
 * stopScan drops the callback before stopping, so late results are ignored.
 */
package com.norvator.api.tseries.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.HashSet;
import java.util.Set;

/**
 * Scans for BLE devices and reports each one once per scan.
 */
public class BleScanDeviceHandler {
    public interface BleScanCallback {
        void onBleDiscoveredDevice(BleDeviceInfo device);
    }

    private final BluetoothAdapter mAdapter;
    /**
     * Addresses already reported in the current scan; a device seen again, even under a new name,
     * is not reported twice.
     */
    private final Set<String> mFound = new HashSet<>();
    private BleScanCallback mCallback;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Read once into a local, so a concurrent stopScan cannot null it between the check
            // and the call.
            BleScanCallback callback = mCallback;
            if (callback != null && mFound.add(device.getAddress())) {
                callback.onBleDiscoveredDevice(new BleDeviceInfo(device.getName(), device.getAddress()));
            }
        }
    };

    public BleScanDeviceHandler(BluetoothAdapter adapter) {
        mAdapter = adapter;
    }

    public void startScan(BleScanCallback callback) throws Exception {
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            // Raised when the adapter gives no LE scanner; the seen set and the callback are left
            // as they were.
            throw new Exception("Bluetooth LE scanner not available");
        }
        mFound.clear();
        mCallback = callback;
        scanner.startScan(mScanCallback);
    }

    public void stopScan() {
        mCallback = null;
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
    }
}
