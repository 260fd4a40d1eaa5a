package com.norvator.api.tseries;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.norvator.api.tseries.base.BasePeripheralManager;
import com.norvator.api.tseries.base.BasePosPeripheral;
import com.norvator.api.tseries.connector.ComConnector;
import com.norvator.api.tseries.connector.ConnectorConfig;
import com.norvator.api.tseries.connector.IConnector;
import com.norvator.api.tseries.connector.USBConnector;
import com.norvator.api.tseries.loader.SDKInfoSettingLoader;
import com.norvator.api.tseries.loader.SettingLoader;
import com.norvator.api.tseries.usb.SysBusUsbDevice;
import com.norvator.api.tseries.usb.SysBusUsbManager;
import com.norvator.api.tseries.usb.UsbConstants;
import com.norvator.api.tseries.usb.UsbPrinter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds every registered peripheral by device category, plus the active ones by port ID, which
 * connect opens and disconnect closes.
 */
public class PosPeripheralManager extends BasePeripheralManager {
    protected static final String TAG = "TSeriesAPI-" + PosPeripheralManager.class.getSimpleName();
    private Context mContext = null;
    private ArrayList<UsbPrinter> mUsbPrinterList = null;
    private DeviceConnectionStatusCallback mCallback = null;

    private HashMap<String, BasePosPeripheral> mAllPosPeripherals = new HashMap<>();
    private HashMap<String, ConnectorConfig> mAllPeripheralConfigs = new HashMap<>();

    /**
     * Active peripherals, configs and opened connectors are keyed by port ID, so two active
     * categories on the same port replace each other.
     */
    private SparseArray<BasePosPeripheral> mPosPeripherals = new SparseArray<>();
    private SparseArray<ConnectorConfig> mPeripheralConfigs = new SparseArray<>();
    private SparseArray<IConnector> mPeripheralConnectors = new SparseArray<>();

    @Override
    public void initialize(Context context) {
        // Failing to find a USB printer is only logged; initialization continues either way.
        this.mContext = context;
        try {
            this.detectUSBPrinter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        // After release, getPossiblePrinter throws a NullPointerException until detectUSBPrinter
        // runs again.
        if (mUsbPrinterList != null) {
            mUsbPrinterList.clear();
            mUsbPrinterList = null;
        }
    }

    @Override
    public void clearPeripheral() {
        this.mAllPosPeripherals.clear();
        this.mAllPeripheralConfigs.clear();

        this.mPosPeripherals.clear();
        this.mPeripheralConfigs.clear();
        this.mPeripheralConnectors.clear();
    }

    @Override
    public void addPeripheral(BasePosPeripheral peripheral, ConnectorConfig config) {
        if (peripheral == null) {
            return;
        }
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

    /**
     * commType 1 gives a COM connector and 2 gives a USB connector; any other value gives null,
     * and that port is skipped when connecting.
     */
    private IConnector initPort(ConnectorConfig config) {
        if (config == null) {
            return null;
        }

        // 1: COM port, 2: USB
        if (config.commType == 1) {
            return new ComConnector(this.mContext);
        }
        if (config.commType == 2) {
            return new USBConnector(this.mContext);
        }
        return null;
    }

    /**
     * Closes the connectors but keeps them in mPeripheralConnectors; if one close throws, the rest
     * stay open.
     */
    private void releasePorts() throws IOException {
        IConnector connector = null;
        for (int n = 0; n < mPeripheralConnectors.size(); n++) {
            int key = mPeripheralConnectors.keyAt(n);
            // get the object by the key.
            connector = mPeripheralConnectors.get(key);
            connector.close();
        }
    }

    @Override
    public void setActionPeripheral(String deviceCategory) {
        BasePosPeripheral peripheral = mAllPosPeripherals.get(deviceCategory);
        if (peripheral == null) {
            return ;
        }
        mPosPeripherals.put(peripheral.getPortId(), peripheral);

        ConnectorConfig config = mAllPeripheralConfigs.get(deviceCategory);
        if (config != null) {
            mPeripheralConfigs.put(peripheral.getPortId(), config);
        }

        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, String.format("Set action device : deviceCategory = %s, type = %s", deviceCategory, PosTypeDefinition.PortIDTable.get(peripheral.getPortId())));
        }
    }

    @Override
    public boolean canConnectPeripheral(String deviceCategory) {
        if (deviceCategory == null || deviceCategory.isEmpty()) {
            return false;
        }
        ConnectorConfig config = mAllPeripheralConfigs.get(deviceCategory);
        if (config != null) {
            if (config.commType == 2) {
                UsbPrinter usbPrinter = getPossiblePrinter(config.usbVid, config.usbPid);
                return (usbPrinter != null);
            }
        }
        return true;
    }

    @Override
    public boolean connect(DeviceConnectionStatusCallback callback) {
        boolean isOk = false;
        mCallback = callback;
        isOk = this.onReadyToOpen();
        return isOk;
    }

    /**
     * Returns the result of the last port that had a connector, so an earlier failure is hidden if
     * a later port opens.
     */
    private boolean onReadyToOpen() {
        boolean isOk = false;

        for (int i = 0; i < mPosPeripherals.size(); i++) {
            int portId = mPosPeripherals.keyAt(i);
            BasePosPeripheral peripheral = mPosPeripherals.get(portId);
            ConnectorConfig config = mPeripheralConfigs.get(portId);

            IConnector connector = initPort(config);
            if (connector != null) {
                isOk = connector.open(config);
                if (isOk) {
                    mPeripheralConnectors.put(portId, connector);

                    // The connector is attached before reading starts, so the peripheral has a
                    // port when read notifications begin.
                    peripheral.setConnector(connector);
                    peripheral.startReadNotify();
                }
                // 2: opened, 0: failed
                this.updateConnectionStatus(peripheral.getPortId(), isOk ? 2 : 0);
            }
        }

        return isOk;
    }

    @Override
    public void disconnect() {
        try {
            for (int i = 0; i < mPosPeripherals.size(); i++) {
                int portId = mPosPeripherals.keyAt(i);
                BasePosPeripheral peripheral = mPosPeripherals.get(portId);
                peripheral.stopReadNotify();
            }
            releasePorts();
            if (SDKInfoSettingLoader.getInstance().isDebug()) {
                Log.d(TAG, "disconnect");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void updateConnectionStatus(final int portId, final int status) {
        // Posts to the main looper so callbacks always run on the UI thread, whatever thread
        // opened the port.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onConnectionStatusUpdate(portId, null, status);
                }
            }
        });
    }

    /**
     * A vid and pid of 0,0 selects the first detected printer. Throws a NullPointerException if
     * detection never ran or release cleared the list.
     */
    public UsbPrinter getPossiblePrinter(int vid, int pid) {
        if (mUsbPrinterList.size() > 0) {
            if (vid == 0 && pid == 0) {
                //return default printer if device detail configuration not set
                return mUsbPrinterList.get(0);
            }
            for (UsbPrinter printer : mUsbPrinterList) {
                if (printer.mVid == vid && printer.mPid == pid) {
                    return printer;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first category whose config matches a detected USB printer; the deviceCategory
     * argument is not used.
     */
    public String getAvailableDeviceCategory(SettingLoader settingLoader, String deviceCategory) {
        for (String category : settingLoader.getAllDeviceCategory()) {
            ConnectorConfig connectorConfig = mAllPeripheralConfigs.get(category);
            if (connectorConfig == null) {
                continue;
            }
            UsbPrinter usbPrinter = getPossiblePrinter(connectorConfig.usbVid, connectorConfig.usbPid);
            if (usbPrinter != null) {
                return category;
            }
        }
        return null;
    }

    public void detectUSBPrinter() throws Exception {
        // The list is created before the empty check, so it exists even when this method throws
        // for having no USB devices.
        mUsbPrinterList = new ArrayList<>();
        UsbManager mUsbManager = (UsbManager) this.mContext.getSystemService(Context.USB_SERVICE);
        if (mUsbManager.getDeviceList().size() == 0) {
            throw new Exception("USB printer not found.");
        }

        Iterator<UsbDevice> deviceIterator = mUsbManager.getDeviceList().values().iterator();
        UsbDevice usbDevice;
        UsbInterface usbInterface;
        while (deviceIterator.hasNext()) {
            usbDevice = deviceIterator.next();
            for (int index = 0; index < usbDevice.getInterfaceCount(); index++) {
                usbInterface = usbDevice.getInterface(index);
                // A device with several printer-class interfaces is added once per interface.
                if (usbInterface != null && UsbConstants.isPrinterClass(usbInterface.getInterfaceClass())) {
                    UsbPrinter usbPrinter = new UsbPrinter();
                    usbPrinter.mVid = usbDevice.getVendorId();
                    usbPrinter.mPid = usbDevice.getProductId();
                    mUsbPrinterList.add(usbPrinter);
                }
            }
        }

        // Fills in vendor and product names by matching the hexadecimal VID and PID strings from
        // the system bus; for example, "04b8" parses to 0x04B8.
        SysBusUsbManager manager = new SysBusUsbManager();
        HashMap<String, SysBusUsbDevice> devices = manager.getUsbDevices();
        for (SysBusUsbDevice device : devices.values()) {
            for (int index = 0; index < mUsbPrinterList.size(); index++) {
                UsbPrinter usbPrinter = mUsbPrinterList.get(index);
                if (usbPrinter.mVid == Integer.parseInt(device.getVID(), 16)
                        && usbPrinter.mPid == Integer.parseInt(device.getPID(), 16)) {
                    usbPrinter.mVendorName = device.getVendorName();
                    usbPrinter.mProductName = device.getProductName();
                }
            }
        }

        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            if (mUsbPrinterList.size() > 0) {
                for (UsbPrinter printer : mUsbPrinterList) {
                    Log.d(TAG, String.format("Find usb printer: product = %s, vendor = %s, vid = 0x%04X, pid = 0x%04X", printer.mProductName, printer.mVendorName, printer.mVid, printer.mPid));
                }
            } else {
                Log.d(TAG, "Usb printer not found.");
            }
        }

    }
}
