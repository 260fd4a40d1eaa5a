/*
 * Implements the manager for one BLE terminal. Callers add peripherals with configs, mark the
 * active ones, set the device address and call connect(). The GATT listener then opens a connector
 * for each active port after discovery and closes them all on loss, posting each port's status to
 * the main thread. Device information is requested on each connection and served from the
 * service's cache, and scanning for terminals goes through BleScanDeviceHandler.
 */
package com.norvator.api.tseries.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.norvator.api.tseries.base.BasePeripheralManager;
import com.norvator.api.tseries.base.BasePosPeripheral;
import com.norvator.api.tseries.connector.BleConnector;
import com.norvator.api.tseries.connector.ConnectorConfig;

import java.util.HashMap;
import java.util.UUID;

/**
 * The peripherals of a mobile (BLE) terminal. connect() opens the GATT link to the chosen device;
 * once its services are known every active peripheral gets a BLE connector and the status is
 * reported per port (2 connected, 0 disconnected). The Device Information values are read then.
 */
public class PosBlePeripheralManager extends BasePeripheralManager {
    /**
     * Requested once per successful connection; the getters below return what these reads
     * delivered.
     */
    private static final String[] DEVICE_INFO = {
            BlePosTerminalGattAttributes.MODEL_NUMBER, BlePosTerminalGattAttributes.FIRMWARE_REVISION,
            BlePosTerminalGattAttributes.SOFTWARE_REVISION, BlePosTerminalGattAttributes.MANUFACTURER_NAME,
            BlePosTerminalGattAttributes.SYSTEM_ID};

    private Context mContext;
    private BluetoothLeService mBleService;
    private BleScanDeviceHandler mScanHandler;
    private String mDeviceAddress;
    private DeviceConnectionStatusCallback mCallback;

    /**
     * Every registered peripheral by category; only those that setActionPeripheral copies into the
     * port-keyed maps are opened on connect.
     */
    private final HashMap<String, BasePosPeripheral> mAllPosPeripherals = new HashMap<>();
    private final HashMap<String, ConnectorConfig> mAllPeripheralConfigs = new HashMap<>();
    /**
     * Active peripherals and their configs by port ID; a second active peripheral on the same port
     * replaces the first.
     */
    private final SparseArray<BasePosPeripheral> mPosPeripherals = new SparseArray<>();
    private final SparseArray<ConnectorConfig> mPeripheralConfigs = new SparseArray<>();

    @Override
    public void initialize(Context context) {
        mContext = context;
        mBleService = new BluetoothLeService(context);
    }

    @Override
    public void release() {
        disconnect();
        stopDiscoverBleDevice();
    }

    @Override
    public void clearPeripheral() {
        mAllPosPeripherals.clear();
        mAllPeripheralConfigs.clear();
        mPosPeripherals.clear();
        mPeripheralConfigs.clear();
    }

    @Override
    public void addPeripheral(BasePosPeripheral peripheral, ConnectorConfig config) {
        if (peripheral == null) {
            return;
        }
        // A second peripheral of the same category replaces the first; with a null config, any
        // earlier config for that category stays.
        mAllPosPeripherals.put(peripheral.getDeviceCategory(), peripheral);
        if (config != null) {
            mAllPeripheralConfigs.put(peripheral.getDeviceCategory(), config);
        }
    }

    @Override
    public BasePosPeripheral getPeripheral(int portID) {
        return mPosPeripherals.get(portID);
    }

    @Override
    public BasePosPeripheral getPeripheral(String categoryID) {
        return mAllPosPeripherals.get(categoryID);
    }

    @Override
    public void setActionPeripheral(String deviceCategory) {
        // Unknown categories are ignored. This must run before discovery completes, since opening
        // walks only the active map.
        BasePosPeripheral peripheral = mAllPosPeripherals.get(deviceCategory);
        if (peripheral == null) {
            return;
        }
        mPosPeripherals.put(peripheral.getPortId(), peripheral);
        ConnectorConfig config = mAllPeripheralConfigs.get(deviceCategory);
        if (config != null) {
            mPeripheralConfigs.put(peripheral.getPortId(), config);
        }
    }

    @Override
    public boolean canConnectPeripheral(String deviceCategory) {
        return mAllPosPeripherals.containsKey(deviceCategory);
    }

    public void enableConnectToBLEDevice(String deviceAddress) {
        // Must be set before connect(), which otherwise returns false.
        mDeviceAddress = deviceAddress;
    }

    @Override
    public boolean connect(DeviceConnectionStatusCallback callback) {
        // Stored before any check, so it replaces the previous callback even when this call
        // returns false.
        mCallback = callback;
        if (mBleService == null || mDeviceAddress == null) {
            return false;
        }
        // True only means the GATT connection was started; success or loss shows up later as
        // per-port status.
        return mBleService.connect(mDeviceAddress, new BluetoothLeService.ConnectionListener() {
            @Override
            public void onConnected() {
                openPeripherals();
            }

            @Override
            public void onDisconnected() {
                closePeripherals();
            }
        });
    }

    /**
     * Runs from the GATT callback after discovery succeeds. Each active port gets its own
     * BleConnector over the shared service, and reading starts only where the connector opened.
     */
    private void openPeripherals() {
        for (String uuid : DEVICE_INFO) {
            mBleService.readCharacteristic(mBleService.findCharacteristic(UUID.fromString(uuid)));
        }
        for (int i = 0; i < mPosPeripherals.size(); i++) {
            int portId = mPosPeripherals.keyAt(i);
            BasePosPeripheral peripheral = mPosPeripherals.valueAt(i);
            ConnectorConfig config = mPeripheralConfigs.get(portId);
            BleConnector connector = new BleConnector(mBleService);
            // A port without a config is reported 0 without an open attempt.
            boolean isOk = config != null && connector.open(config);
            if (isOk) {
                peripheral.setConnector(connector);
                if (peripheral instanceof PosBleConfigPeripheral) {
                    try {
                        ((PosBleConfigPeripheral) peripheral).initialize(mBleService);
                    } catch (Exception e) {
                        // A failing initialize turns the report for that port into 0.
                        isOk = false;
                    }
                }
                peripheral.startReadNotify();
            }
            // With ports 1 and 3 active and only port 1 configured and opened, this posts (1, 2)
            // and then (3, 0).
            updateConnectionStatus(portId, isOk ? 2 : 0);
        }
    }

    /**
     * Also reached when discovery fails. Every active port is reported 0, whether it had opened or
     * not.
     */
    private void closePeripherals() {
        for (int i = 0; i < mPosPeripherals.size(); i++) {
            BasePosPeripheral peripheral = mPosPeripherals.valueAt(i);
            peripheral.stopReadNotify();
            peripheral.setConnector(null);
            updateConnectionStatus(mPosPeripherals.keyAt(i), 0);
        }
    }

    @Override
    public void disconnect() {
        if (mBleService != null) {
            mBleService.disconnect();
        }
        closePeripherals();
    }

    private void updateConnectionStatus(final int portId, final int status) {
        // Posted to the main thread, so the callback runs after this returns and uses whatever
        // callback is stored at that moment; the device address is passed as the name.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onConnectionStatusUpdate(portId, mDeviceAddress, status);
                }
            }
        });
    }

    public void startDiscoverBleDevice(BleScanDeviceHandler.BleScanCallback callback) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new Exception("Bluetooth not supported");
        }
        // Made once and reused for later scans.
        if (mScanHandler == null) {
            mScanHandler = new BleScanDeviceHandler(adapter);
        }
        mScanHandler.startScan(callback);
    }

    public void stopDiscoverBleDevice() {
        if (mScanHandler != null) {
            mScanHandler.stopScan();
        }
    }

    /**
     * Null until the matching read has completed. The service keeps these values after disconnect,
     * so the last terminal's values remain.
     */
    public String getModelName() {
        return deviceInfo(BlePosTerminalGattAttributes.MODEL_NUMBER);
    }

    public String getFwVersion() {
        return deviceInfo(BlePosTerminalGattAttributes.FIRMWARE_REVISION);
    }

    public String getSwVersion() {
        return deviceInfo(BlePosTerminalGattAttributes.SOFTWARE_REVISION);
    }

    public String getManufactureName() {
        return deviceInfo(BlePosTerminalGattAttributes.MANUFACTURER_NAME);
    }

    public String getSystemID() {
        return deviceInfo(BlePosTerminalGattAttributes.SYSTEM_ID);
    }

    private String deviceInfo(String uuid) {
        // Null when initialize() has not run.
        return mBleService != null ? mBleService.getStringValue(UUID.fromString(uuid)) : null;
    }
}
