/*
 * Drives a point-of-sale terminal's printer, barcode scanner, serial ports and cash drawer, on
 * either a fixed terminal or a Bluetooth LE mobile terminal. initialize picks a peripheral manager
 * by POS type and registers each peripheral under a numeric port ID. connect or connectBle then
 * marks peripherals active and hands over mConnectionStatusListener, whose callbacks attach data
 * listeners and, for BLE, push serial settings to the device. initScanner and initPrinter depend
 * on the device categories that connect or the status listener fill in. Print and scanner calls
 * pass straight through and do nothing while their control object is missing.
 */
package com.norvator.api.tseries;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.norvator.api.tseries.base.BasePeripheralManager;
import com.norvator.api.tseries.base.BasePosPeripheral;
import com.norvator.api.tseries.ble.BleDeviceInfo;
import com.norvator.api.tseries.ble.BlePosTerminalGattAttributes;
import com.norvator.api.tseries.ble.BleScanDeviceHandler;
import com.norvator.api.tseries.ble.PosBleCashBoxPeripheral;
import com.norvator.api.tseries.ble.PosBleConfigPeripheral;
import com.norvator.api.tseries.ble.PosBleConfigReadPeripheral;
import com.norvator.api.tseries.ble.PosBlePeripheralManager;
import com.norvator.api.tseries.connector.ConnectorConfig;
import com.norvator.api.tseries.exception.BitmapSizeException;
import com.norvator.api.tseries.exception.ParameterException;
import com.norvator.api.tseries.intf.ICOMPort;
import com.norvator.api.tseries.intf.IPrinter;
import com.norvator.api.tseries.intf.IScanner;
import com.norvator.api.tseries.loader.BleSettingLoader;
import com.norvator.api.tseries.loader.ComPortSettingLoader;
import com.norvator.api.tseries.loader.GeneralSettingLoader;
import com.norvator.api.tseries.loader.SDKInfoSettingLoader;
import com.norvator.api.tseries.loader.SettingLoader;
import com.norvator.api.tseries.usb.UsbPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NorvaTor {
    private final static String TAG = "TSeriesAPI -" + NorvaTor.class.getSimpleName();

    /**
     * Values accepted as posType by initialize. Any other value skips both setup branches, so no
     * peripheral manager is created and no printer control is built.
     */
    public final static int NORVATOR_POS_TYPE_FIXED = 0x00;
    public final static int NORVATOR_POS_TYPE_MOBILE = 0x01;

    /**
     * May be null; every listener below checks it before forwarding, so a null callback silently
     * drops events.
     */
    protected NorvaTorCallback mCallerCallback;
    private Context mContext;
    /**
     * Stays FIXED until initialize runs, so methods called before initialize take their
     * fixed-terminal branches.
     */
    private int mPosType = NORVATOR_POS_TYPE_FIXED;
    private ScannerControl mScannerControl;
    private PrinterControl mPrinterControl;
    private COMPortControl mComPortControl;
    /**
     * A PosPeripheralManager on a fixed terminal and a PosBlePeripheralManager on a mobile one.
     * Several methods cast to one of these without checking, relying on this pairing with
     * mPosType.
     */
    private BasePeripheralManager mPeripheralManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Refreshed from the BLE model name on every connection status update. It stays null on a
     * fixed terminal and until the first BLE status callback, and the mobile init methods return
     * early while it is null.
     */
    private String mBleDeviceCategory;
    /**
     * Filled by connect() or connect(String) and read by the fixed-terminal branches of
     * initScanner and initPrinter.
     */
    private String mGeneralScannerDeviceCategory;
    private String mGeneralPrinterDeviceCategory;
    /**
     * Built by initPrinter(int) or initScanner(int) when a device moves to another BLE COM port.
     * Once set, it is kept and used for the vendor lookup on later calls, even calls that skip the
     * move.
     */
    private SettingLoader.PeripheralEntry mBleNewPrinterPE = null;
    private SettingLoader.PeripheralEntry mBleNewScannerPE = null;
    /**
     * Last status reported for each port ID, recorded only for IDs named in
     * PosTypeDefinition.PortIDTable. getConnectionStatus reads from it.
     */
    private HashMap<Integer, Integer> mConnectionStatus = new HashMap<Integer, Integer>();
    /**
     * Set only as the last step of initialize, so a throw partway through leaves it false and the
     * next call runs setup again. release clears it.
     */
    private boolean mIsInit = false;


    /**
     * Filled by loadConfigValueMap and keyed by device category. The case-insensitive order makes
     * "Printer" and "printer" the same key, so a later entry replaces an earlier one.
     */
    TreeMap<String, PeripheralEntry> mPeripheralEntrys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Attached to read/write peripherals by onConnected. Incoming bytes go first to the printer
     * interface's dataParser, then as raw data to the caller. It returns false on every path. When
     * no printer interface exists, the caller gets nothing, not even the raw bytes.
     */
    BasePosPeripheral.OnDataReceivedListener mPortDataReceivedListener = new BasePosPeripheral.OnDataReceivedListener() {
        @Override

        public boolean onDataReceived(int portID, byte[] data, int size) {
            if (mCallerCallback != null) {
                IPrinter printItf = mPrinterControl.getPrinterIntf();
                if (printItf == null) {
                    return false;
                }
                printItf.dataParser(portID, data, size, mCallerCallback);
                mCallerCallback.onPortDataReceived(portID, data, size);
            }
            return false;
        }
    };

    /**
     * Attached to the cash box peripheral (port ID 7) by onConnected; only the port ID is
     * forwarded, not any status value.
     */
    PosBleCashBoxPeripheral.OnStatusUpdatedListener mCashDrawerStatusUpdateListener = new PosBleCashBoxPeripheral.OnStatusUpdatedListener() {
        @Override

        public boolean onStatusUpdated(int portID) {
            if (mCallerCallback != null) {
                mCallerCallback.onCashDrawerStatusUpdate(portID);
            }
            return false;
        }
    };

    /**
     * Registered with the scanner interface by initScanner and removed by releaseScanner, so scans
     * reach the caller only between those calls.
     */
    IScanner.OnScannerDataReceivedHandler mScannerDataReceivedHandler = new IScanner.OnScannerDataReceivedHandler() {

        @Override
        public void onScannerDataReceived(int portID, byte[] result, int size) {
            if (mCallerCallback != null) {
                mCallerCallback.onScannerDataReceived(portID, result, size);
            }
        }
    };

    /**
     * Given to every connect call. It tells the caller first, then records the status, attaches
     * listeners, and finally re-sends BLE serial settings for the port.
     */
    BasePeripheralManager.DeviceConnectionStatusCallback mConnectionStatusListener = new BasePeripheralManager.DeviceConnectionStatusCallback() {
        @Override
        public void onConnectionStatusUpdate(int portID, String deviceName, int status) {
            if (mCallerCallback != null) {
                mCallerCallback.onBleConnectionStatusUpdate(deviceName, status);
            }

            // A port ID the table does not name is treated as a whole-device event. Its status is
            // not recorded, and the all-ports onConnected() runs instead of the per-port one.
            String portName = (String) PosTypeDefinition.PortIDTable.get(portID);
            if (portName != null) {
                mConnectionStatus.put(portID, status);
            }
            // 2 = connected, 0 = disconnected
            if (status == 2) {
                if (portName != null) {
                    if (SDKInfoSettingLoader.getInstance().isDebug()) {
                        Log.d(TAG, String.format("[%s] onConnectionStatusUpdate() - onConnected", portName));
                    }
                    onConnected(portID);
                } else {
                    onConnected();
                }
            } else if (status == 0) {
                if (portName != null) {
                    if (SDKInfoSettingLoader.getInstance().isDebug()) {
                        Log.d(TAG, String.format("[%s] onConnectionStatusUpdate() - onDisconnected", portName));
                    }

                    onDisconnected(portID);
                } else {
                    onDisconnected();
                }
            }

            // The model name is re-read before the lookup below, so the BLE category follows what
            // the connected device reports rather than a value fixed at initialize.
            if (mPeripheralManager instanceof PosBlePeripheralManager) {
                PosBlePeripheralManager blePeripheralManager = (PosBlePeripheralManager) mPeripheralManager;
                mBleDeviceCategory = blePeripheralManager.getModelName();
            }

            // This runs for every status, not only connected, and setBLEComPort ignores port IDs
            // other than 4 to 6. When the category is missing from the BLE settings, the callback
            // logs and returns after listeners were already attached.
            if (mBleDeviceCategory != null) {
                SettingLoader.PeripheralEntry pe = BleSettingLoader.getInstance().getPeripheralEntry(mBleDeviceCategory);
                if (pe == null) {
                    Log.e(TAG, String.format("BLE device category [%s] not found", mBleDeviceCategory));
                    return;
                }

                setBLEComPort(pe, portID);
            }
        }
    };

    /**
     * Only stores the context and callback. The getInstance calls create the BLE and general
     * setting singletons up front; no hardware is touched until initialize.
     */
    public NorvaTor(Context context, NorvaTorCallback callerCallback) {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, String.format("NorvaTor: context: %s", context.toString()));
        }
        mContext = context;
        mCallerCallback = callerCallback;

        BleSettingLoader.getInstance();
        GeneralSettingLoader.getInstance();

        Log.i(TAG, String.format("TSeriesAPI Version = %s", getPOSSDKVersion()));
    }

    /**
     * Turns one COM port's entries from pe into commands on the BLE config peripheral. Port IDs 4,
     * 5 and 6 become COM 1, 2 and 3; any other ID returns without sending anything. Example:
     * portID 5 with com2.baud_rate 19200 sends setBaud(2, 4).
     */
    private void setBLEComPort(SettingLoader.PeripheralEntry pe, int portID) {
        if (mBleDeviceCategory == null) {
            return;
        }
        // Port ID 0 is where mobile initialize registers PosBleConfigPeripheral. On a fixed
        // terminal the null category check above returns before this cast.
        PosBleConfigPeripheral configCmdPeripheral = (PosBleConfigPeripheral) mPeripheralManager.getPeripheral(0);
        int comNum;
        switch (portID) {
            case 4: {
                comNum = 1;
                break;
            }
            case 5: {
                comNum = 2;
                break;
            }
            case 6: {
                comNum = 3;
                break;
            }
            default: {
                return;
            }
        }

        // Maps the eight supported rates, in ascending order, to codes 0 to 7, for example 9600 to
        // 3. A rate outside the table leaves -1, and that -1 is still passed to setBaud.
        int value = -1;
        switch (pe.getPropValueInt("com" + String.valueOf(comNum) + ".baud_rate")) {
            case 1200: {
                value = 0;
                break;
            }
            case 2400: {
                value = 1;
                break;
            }
            case 4800: {
                value = 2;
                break;
            }
            case 9600: {
                value = 3;
                break;
            }
            case 19200: {
                value = 4;
                break;
            }
            case 38400: {
                value = 5;
                break;
            }
            case 57600: {
                value = 6;
                break;
            }
            case 115200: {
                value = 7;
                break;
            }
        }
        configCmdPeripheral.setBaud(comNum, value);

        // "None", "Even" and "Odd" become 0, 1 and 2, matched case-insensitively. Any other string
        // sends no parity command at all.
        if (pe.getPropValueString("com" + String.valueOf(comNum) + ".parity").equalsIgnoreCase("None")) {
            value = 0;
            configCmdPeripheral.setParity(comNum, value);
        } else if (pe.getPropValueString("com" + String.valueOf(comNum) + ".parity").equalsIgnoreCase("Even")) {
            value = 1;
            configCmdPeripheral.setParity(comNum, value);
        } else if (pe.getPropValueString("com" + String.valueOf(comNum) + ".parity").equalsIgnoreCase("Odd")) {
            value = 2;
            configCmdPeripheral.setParity(comNum, value);
        }

        // Only 7 or 8 data bits and 1 or 2 stop bits are sent; other values send no command for
        // that setting.
        value = pe.getPropValueInt("com" + String.valueOf(comNum) + ".data_bit");
        if (value == 7) {
            configCmdPeripheral.setDataBit(comNum, 7);
        } else if (value == 8) {
            configCmdPeripheral.setDataBit(comNum, 8);
        }

        value = pe.getPropValueInt("com" + String.valueOf(comNum) + ".stop_bit");
        if (value == 1) {
            configCmdPeripheral.setStopBit(comNum, 1);
        } else if (value == 2) {
            configCmdPeripheral.setStopBit(comNum, 2);
        }

        // Power and hardware flow control each accept "True" or "False" in any case; any other
        // value sends nothing for that setting.
        if (pe.getPropValueString("com" + String.valueOf(comNum) + ".power").equalsIgnoreCase("True")) {
            configCmdPeripheral.setPowerOnOff(comNum, true);
        } else if (pe.getPropValueString("com" + String.valueOf(comNum) + ".power").equalsIgnoreCase("False")) {
            configCmdPeripheral.setPowerOnOff(comNum, false);
        }

        if (pe.getPropValueString("com" + String.valueOf(comNum) + ".flow_control").equalsIgnoreCase("True")) {
            configCmdPeripheral.enableHardwareFlowCtrl(comNum, true);
        } else if (pe.getPropValueString("com" + String.valueOf(comNum) + ".flow_control").equalsIgnoreCase("False")) {
            configCmdPeripheral.enableHardwareFlowCtrl(comNum, false);
        }
    }

    public String getPOSSDKVersion() {
        return SDKInfoSettingLoader.getInstance().getPOSSDKVersion();
    }

    /**
     * Opens the named asset and parses it into mPeripheralEntrys. If the asset cannot be opened,
     * the IOException is printed and false is returned. A parse failure does not throw out of
     * loadConfigValueMap, so the stream is still closed in that case.
     */
    boolean loadConfigValueMapFromAsset(String path) {
        AssetManager assetManager = mContext.getAssets();
        InputStream is;
        boolean ret = false;

        try {
            is = assetManager.open(path);
            ret = loadConfigValueMap(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads an XML document whose root holds peripheral entries, each made of a device element and
     * a set of prop elements. Returns true once the walk completes, even when no entry was found.
     */
    private boolean loadConfigValueMap(InputStream filepath) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory
                .newInstance();
        // Entity references stay as reference nodes in the tree instead of being replaced by their
        // text.
        dbFactory.setExpandEntityReferences(false);
        try {
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(filepath);
            Element docEle = doc.getDocumentElement();
            NodeList nl = docEle.getChildNodes();

            // loop for each peripheral entry
            for (int i = 0; i < nl.getLength(); i++) {
                Node node = nl.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                // Only direct children of the root count, and the test is a prefix, so an element
                // named "PeripheralEntry2" is accepted as well.
                if (node.getNodeName().startsWith("PeripheralEntry") == false) {
                    continue;
                }

                NodeList childNodeList = node.getChildNodes();
                PeripheralEntry pe = new PeripheralEntry();

                // loop for the set of property for a peripheral
                for (int j = 0; j < childNodeList.getLength(); j++) {
                    Node childNode = childNodeList.item(j);
                    if (childNode.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    String childNodeName = childNode.getNodeName();
                    NamedNodeMap map = childNode.getAttributes();

                    // Child names are also matched by prefix. With several device elements, the
                    // last category read wins; missing attributes leave the fields null.
                    if (childNodeName.startsWith("device")) {
                        Node attr = map.getNamedItem("category");
                        if (attr != null) {
                            pe.deviceCategory = attr.getNodeValue();
                        }
                    } else if (childNodeName.startsWith("prop")) {
                        PropItem item = new PropItem();
                        Node attr = map.getNamedItem("name");
                        if (attr != null) {
                            item.name = attr.getNodeValue();
                        }
                        attr = map.getNamedItem("type");
                        if (attr != null) {
                            item.type = attr.getNodeValue();
                        }
                        attr = map.getNamedItem("value");
                        if (attr != null) {
                            item.value = attr.getNodeValue();
                        }
                        // Items are keyed by name, so a repeated prop name replaces the earlier
                        // one. A prop without a name attribute makes the comparator throw
                        // NullPointerException, which ends the whole parse with false.
                        pe.addItem(item);
                    }
                }
                // A null category also makes the case-insensitive comparator throw. In that case
                // the catch below returns false, but entries stored before that point stay in the
                // map.
                mPeripheralEntrys.put(pe.deviceCategory, pe);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Registers the printer described by one general-setting entry. A missing entry throws, which
     * aborts initialize. Entries not typed "printer" are skipped, because initialize calls this
     * and the scanner loader for every category. COM printers go to port ID 10 and USB printers to
     * port ID 8.
     */
    private void loadPrinterGeneralSetting(String deviceCategory) throws Exception {
        SettingLoader.PeripheralEntry pe = GeneralSettingLoader.getInstance().getPeripheralEntry(deviceCategory);
        if (pe == null) {
            throw new Exception("Printer data not found (deviceCategory = " + deviceCategory + ") in fixed_setting.xml");
        }

        String connectionType = pe.getPropValueString("connector.type");

        if (!pe.getPropValueString("device.type").equalsIgnoreCase("printer")) {
            return;
        }

        if (connectionType.equalsIgnoreCase("COM")) {
            String portName = pe.getPropValueString("port");
            int baudRate = pe.getPropValueInt("baud_rate");
            int dataBit = pe.getPropValueInt("data_bit");
            int stopBit = pe.getPropValueInt("stop_bit");
            String parityProp = pe.getPropValueString("parity");

            // Parity defaults to 0, so an unknown parity string registers as "None".
            int parity = 0;
            if (!parityProp.equalsIgnoreCase("None")) {
                if (parityProp.equalsIgnoreCase("Even")) {
                    parity = 1;
                } else if (parityProp.equalsIgnoreCase("Odd")) {
                    parity = 2;
                }
            }
            // An entry without a port name or with a zero baud rate is skipped without error.
            if (portName == null || baudRate == 0) {
                return;
            }

            mPeripheralManager.addPeripheral(new PosSimpleRWPeripheral(deviceCategory, 10),
                    new ConnectorConfig(pe.getPropValueString("vendor"), portName, baudRate, dataBit, parity, stopBit));
        } else if (connectionType.equalsIgnoreCase("USB")) {
            int vid = pe.getPropValueInt("vid");
            int pid = pe.getPropValueInt("pid");
            String productName = pe.getPropValueString("vendor");

            // If the manager finds a matching USB printer, its product name replaces the vendor
            // string as the connector name. The cast holds because only the fixed branch of
            // initialize calls this method.
            UsbPrinter usbPtR = ((PosPeripheralManager) mPeripheralManager).getPossiblePrinter(vid, pid);
            if (usbPtR != null) {
                productName = usbPtR.mProductName;
            }
            // Zero vid or pid skips registration. This check comes after the lookup above, so the
            // lookup still runs with the zero IDs.
            if (vid == 0 || pid == 0) {
                return;
            }

            mPeripheralManager.addPeripheral(new PosSimpleRWPeripheral(deviceCategory, 8),
                    new ConnectorConfig(productName, vid, pid));
        }
    }

    /**
     * Scanner counterpart of loadPrinterGeneralSetting. Only COM scanners are registered here, at
     * port ID 11; USB scanner entries add nothing.
     */
    private void loadScannerGeneralSetting(String deviceCategory) throws Exception {
        SettingLoader.PeripheralEntry pe = GeneralSettingLoader.getInstance().getPeripheralEntry(deviceCategory);
        if (pe == null) {
            throw new Exception("Scanner data not found (deviceCategory = " + deviceCategory + ") in fixed_setting.xml");
        }

        String connectionType = pe.getPropValueString("connector.type");

        if (!pe.getPropValueString("device.type").equalsIgnoreCase("scanner")) {
            return;
        }

        if (connectionType.equalsIgnoreCase("COM")) {
            String portName = pe.getPropValueString("port");
            int baudRate = pe.getPropValueInt("baud_rate");
            int dataBit = pe.getPropValueInt("data_bit");
            int stopBit = pe.getPropValueInt("stop_bit");
            String parityProp = pe.getPropValueString("parity");

            int parity = 0;
            if (!parityProp.equalsIgnoreCase("None")) {
                if (parityProp.equalsIgnoreCase("Even")) {
                    parity = 1;
                } else if (parityProp.equalsIgnoreCase("Odd")) {
                    parity = 2;
                }
            }

            if (portName == null || baudRate == 0) {
                return;
            }

            mPeripheralManager.addPeripheral(new PosSimpleRWPeripheral(deviceCategory, 11),
                    new ConnectorConfig(pe.getPropValueString("vendor"), portName, baudRate, dataBit, parity, stopBit));
        }
    }

    /**
     * Runs once per release cycle and returns early while mIsInit is true. It throws when a
     * general-setting category lacks an entry or when Bluetooth cannot be enabled.
     */
    public void initialize(int posType) throws Exception {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "initialize:posType:" + posType);
        }

        if (mIsInit) {
            if (SDKInfoSettingLoader.getInstance().isDebug()) {
                Log.d(TAG, "API already init.");
            }
            return;
        }

        boolean isEnablePrinter = false;

        mPosType = posType;

        // The manager must be initialised before any addPeripheral call. Each category passes
        // through both loaders, and each loader ignores entries of the other device type.
        if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            mPeripheralManager = new PosPeripheralManager();

            mPeripheralManager.initialize(mContext);
            for (String deviceCategory : GeneralSettingLoader.getInstance().getAllDeviceCategory()) {
                loadPrinterGeneralSetting(deviceCategory);
                loadScannerGeneralSetting(deviceCategory);
            }

            isEnablePrinter = true;
        } else if (1 == mPosType) {
            // enableBluetooth may throw, or block until the adapter settles. The names given here
            // are the ones connectBle later marks active.
            enableBluetooth();

            mPeripheralManager = new PosBlePeripheralManager();
            mPeripheralManager.initialize(mContext);

            PosSimpleRWPeripheral port1Peripheral = new PosSimpleRWPeripheral("BLE_COM1", 4);
            PosSimpleRWPeripheral port2Peripheral = new PosSimpleRWPeripheral("BLE_COM2", 5);
            PosSimpleRWPeripheral port3Peripheral = new PosSimpleRWPeripheral("BLE_COM3", 6);

            // In each ConnectorConfig, UUID constants named for reading go in the second argument
            // and those named for writing in the third. The config command peripheral is
            // write-only, the three read-config peripherals are read-only, and the cash box has
            // both.
            mPeripheralManager.addPeripheral(port1Peripheral, new ConnectorConfig("BLE_COM1",
                    UUID.fromString(BlePosTerminalGattAttributes.QUAN_SERIALPORT_READ_1),
                    UUID.fromString(BlePosTerminalGattAttributes.QUAN_SERIALPORT_WRITE_1)));
            mPeripheralManager.addPeripheral(port2Peripheral, new ConnectorConfig("BLE_COM2",
                    UUID.fromString(BlePosTerminalGattAttributes.QUAN_SERIALPORT_READ_2),
                    UUID.fromString(BlePosTerminalGattAttributes.QUAN_SERIALPORT_WRITE_2)));
            mPeripheralManager.addPeripheral(port3Peripheral, new ConnectorConfig("BLE_COM3",
                    UUID.fromString(BlePosTerminalGattAttributes.QUAN_SERIALPORT_READ_3),
                    UUID.fromString(BlePosTerminalGattAttributes.QUAN_SERIALPORT_WRITE_3)));

            mPeripheralManager.addPeripheral(new PosBleConfigPeripheral("BLE_CONFIG_CMD", 0),
                    new ConnectorConfig("BLE_CONFIG_CMD", null,
                            UUID.fromString(BlePosTerminalGattAttributes.QUAN_CONFIG_CMD)));

            mPeripheralManager.addPeripheral(new PosBleConfigReadPeripheral("BLE_COM1_READ_CONFIG_CMD", 1),
                    new ConnectorConfig("BLE_COM1_READ_CONFIG_CMD",
                            UUID.fromString(BlePosTerminalGattAttributes.QUAN_READ_PORT1_CONFIG_CMD), null));
            mPeripheralManager.addPeripheral(new PosBleConfigReadPeripheral("BLE_COM2_READ_CONFIG_CMD", 2),
                    new ConnectorConfig("BLE_COM2_READ_CONFIG_CMD",
                            UUID.fromString(BlePosTerminalGattAttributes.QUAN_READ_PORT2_CONFIG_CMD), null));
            mPeripheralManager.addPeripheral(new PosBleConfigReadPeripheral("BLE_COM3_READ_CONFIG_CMD", 3),
                    new ConnectorConfig("BLE_COM3_READ_CONFIG_CMD",
                            UUID.fromString(BlePosTerminalGattAttributes.QUAN_READ_PORT3_CONFIG_CMD), null));

            mPeripheralManager.addPeripheral(new PosBleCashBoxPeripheral("BLE_CASHBOX", 7),
                    new ConnectorConfig("BLE_CASHBOX",
                            UUID.fromString(BlePosTerminalGattAttributes.QUAN_CASHBOX_STATUS),
                            UUID.fromString(BlePosTerminalGattAttributes.QUAN_CASHBOX_CMD)));

            // The COM port control is built only for a mobile terminal; every method that uses it
            // returns first on a fixed terminal.
            mComPortControl = new COMPortControl(mPeripheralManager);

            isEnablePrinter = true;
        }
        // A scanner control is always built, even for an unknown posType with a null manager. A
        // printer control is built only for the two known types.
        mScannerControl = new ScannerControl(mPeripheralManager);
        if (isEnablePrinter) {
            mPrinterControl = new PrinterControl(mPeripheralManager);
        }

        mIsInit = true;
    }

    /**
     * Frees and drops the manager and clears mIsInit so initialize can rebuild. The scanner,
     * printer and COM port controls are kept until initialize replaces them.
     */
    public void release() {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "release");
        }
        if (mPeripheralManager != null) {
            mPeripheralManager.release();
        }
        mPeripheralManager = null;
        mIsInit = false;
    }

    /**
     * Throws when the device lacks the BLE feature, has no adapter, or refuses the enable request.
     * An adapter that is already on returns at once.
     */
    void enableBluetooth() throws Exception {
        BluetoothManager bluetoothManager;
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new Exception("BLE not supported");
        }

        bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            throw new Exception("Bluetooth not supported");
        }

        if (!mBluetoothAdapter.isEnabled()) {
            if (!mBluetoothAdapter.enable()) {
                throw new Exception("Bluetooth not enabled");
            }
            boolean isWaitForOpen = true;
            boolean isOpenSuccess = false;
            boolean isTurningBTONsetted = false;

            // This is a busy-wait with no timeout. It ends once the adapter reports STATE_ON, or
            // STATE_OFF after STATE_TURNING_ON has been seen, so the calling thread is
            // blocked until then.
            while (isWaitForOpen == true) {
                if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON
                        || mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    isTurningBTONsetted = true;
                }

                if (isTurningBTONsetted == true) {
                    if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                        isWaitForOpen = false;
                        isOpenSuccess = true;
                    } else if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                        isWaitForOpen = false;
                        isOpenSuccess = false;
                    }
                }
            }

            // The flag is true when the wait ended on STATE_OFF, so this throw is reached only
            // when the adapter went back off; ending on STATE_ON falls through.
            if (isOpenSuccess == true) {
                throw new Exception("Bluetooth not enabled");
            }
        }
    }

    /**
     * Ignored on a fixed terminal or with a null device ID. It needs mobile initialize to have
     * run, because the names below must match those registered there.
     */
    public void connectBle(String deviceID) {
        if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            return;
        }
        if (mPeripheralManager instanceof PosBlePeripheralManager) {
            if (deviceID == null) {
                return;
            }

            // Every BLE peripheral is marked active before the target device is chosen and the
            // connection starts.
            mPeripheralManager.setActionPeripheral("BLE_COM1");
            mPeripheralManager.setActionPeripheral("BLE_COM2");
            mPeripheralManager.setActionPeripheral("BLE_COM3");
            mPeripheralManager.setActionPeripheral("BLE_CONFIG_CMD");

            mPeripheralManager.setActionPeripheral("BLE_COM1_READ_CONFIG_CMD");
            mPeripheralManager.setActionPeripheral("BLE_COM2_READ_CONFIG_CMD");
            mPeripheralManager.setActionPeripheral("BLE_COM3_READ_CONFIG_CMD");
            mPeripheralManager.setActionPeripheral("BLE_CASHBOX");

            ((PosBlePeripheralManager) mPeripheralManager).enableConnectToBLEDevice(deviceID);

            // A failed start is only logged; later connection changes arrive through
            // mConnectionStatusListener.
            if (mPeripheralManager.connect(mConnectionStatusListener) == false) {
                Log.i(TAG, String.format("BLE device [%s] connect fail.", deviceID));
            }
        }
    }

    /**
     * Fixed-terminal connection using the default scanner and printer from the general settings.
     * The scanner default is used as is.
     */
    public void connect() throws Exception {
        if (mPosType == NORVATOR_POS_TYPE_MOBILE) {
            throw new Exception("Mobile POS can't use connect(String comPortSettingFile) function.");
        }

        if (mPeripheralManager != null) {
            mGeneralScannerDeviceCategory = GeneralSettingLoader.getInstance().getDefaultScanner();
            mGeneralPrinterDeviceCategory = GeneralSettingLoader.getInstance().getDefaultPrinter();

            // If the default printer cannot connect, the manager picks another available category
            // from the general settings, starting from the default.
            if (mPeripheralManager.canConnectPeripheral(mGeneralPrinterDeviceCategory) == false) {
                mGeneralPrinterDeviceCategory = ((PosPeripheralManager) mPeripheralManager).getAvailableDeviceCategory(GeneralSettingLoader.getInstance(),
                        GeneralSettingLoader.getInstance().getDefaultPrinter());
            }

            mPeripheralManager.setActionPeripheral(mGeneralScannerDeviceCategory);
            mPeripheralManager.setActionPeripheral(mGeneralPrinterDeviceCategory);

            mPeripheralManager.connect(mConnectionStatusListener);
        }
    }

    /**
     * Fixed-terminal connection driven by a COM port settings file, which can name its own scanner
     * and printer. Unlike connect(), this uses mPeripheralManager without a null check, so
     * initialize must have run.
     */
    public void connect(String comPortSettingFile) throws Exception {
        if (mPosType == NORVATOR_POS_TYPE_MOBILE) {
            throw new Exception("Mobile POS can't use connect(String comPortSettingFile) function.");
        }

        ComPortSettingLoader.getInstance().loadFile(mContext, comPortSettingFile);
        String scannerDeviceCategory = ComPortSettingLoader.getInstance().getScanner();
        String printerDeviceCategory = ComPortSettingLoader.getInstance().getPrinter();

        // set scanner first
        if (scannerDeviceCategory == null) {
            // With no scanner in the file, the general default is used and nothing new is
            // registered. A file scanner is registered at port ID 11 only when it is a COM device.
            scannerDeviceCategory = GeneralSettingLoader.getInstance().getDefaultScanner();
        } else {
            SettingLoader.PeripheralEntry pe = ComPortSettingLoader.getInstance().getPeripheralEntry(scannerDeviceCategory);
            String connectionType = pe.getPropValueString("connector.type");

            if (connectionType.equalsIgnoreCase("COM")) {
                String portName = pe.getPropValueString("port");
                int baudRate = pe.getPropValueInt("baud_rate");
                int dataBit = pe.getPropValueInt("data_bit");
                int stopBit = pe.getPropValueInt("stop_bit");
                String parityProp = pe.getPropValueString("parity");

                int parity = 0;
                if (!parityProp.equalsIgnoreCase("None")) {
                    if (parityProp.equalsIgnoreCase("Even")) {
                        parity = 1;
                    } else if (parityProp.equalsIgnoreCase("Odd")) {
                        parity = 2;
                    }
                }
                if (portName != null && baudRate != 0) {
                    mPeripheralManager.addPeripheral(new PosSimpleRWPeripheral(scannerDeviceCategory, 11),
                            new ConnectorConfig(pe.getPropValueString("vendor"), portName, baudRate, dataBit, parity, stopBit));
                }
            }
        }

        // set printer
        if (printerDeviceCategory == null) {
            // With no printer in the file, a USB printer is probed only on the fixed manager. A
            // found printer's vid/pid is mapped to a general category, or to the default when no
            // match exists. When no USB printer is found, the category stays null and is still
            // passed to setActionPeripheral.
            UsbPrinter usbPtR = null;
            if (mPeripheralManager instanceof PosPeripheralManager) {
                usbPtR = ((PosPeripheralManager) mPeripheralManager).getPossiblePrinter(0, 0);
            }
            if (usbPtR != null) {
                printerDeviceCategory = GeneralSettingLoader.getInstance().findUsbPrinter(usbPtR.mVid, usbPtR.mPid);
                if (printerDeviceCategory == null) {
                    printerDeviceCategory = GeneralSettingLoader.getInstance().getDefaultPrinter();
                }
            }
        } else {
            // A file printer is registered at port ID 10 only when it is a COM device with a port
            // name and a non-zero baud rate.
            SettingLoader.PeripheralEntry pe = ComPortSettingLoader.getInstance().getPeripheralEntry(printerDeviceCategory);
            String connectionType = pe.getPropValueString("connector.type");

            if (connectionType.equalsIgnoreCase("COM")) {
                String portName = pe.getPropValueString("port");
                int baudRate = pe.getPropValueInt("baud_rate");
                int dataBit = pe.getPropValueInt("data_bit");
                int stopBit = pe.getPropValueInt("stop_bit");
                String parityProp = pe.getPropValueString("parity");

                int parity = 0;
                if (!parityProp.equalsIgnoreCase("None")) {
                    if (parityProp.equalsIgnoreCase("Even")) {
                        parity = 1;
                    } else if (parityProp.equalsIgnoreCase("Odd")) {
                        parity = 2;
                    }
                }
                if (portName != null && baudRate != 0) {
                    mPeripheralManager.addPeripheral(new PosSimpleRWPeripheral(printerDeviceCategory, 10),
                            new ConnectorConfig(pe.getPropValueString("vendor"), portName, baudRate, dataBit, parity, stopBit));
                }
            }
        }

        // These stored categories are what the fixed branches of initPrinter and initScanner later
        // look up.
        mGeneralPrinterDeviceCategory = printerDeviceCategory;
        mGeneralScannerDeviceCategory = scannerDeviceCategory;
        mPeripheralManager.setActionPeripheral(mGeneralPrinterDeviceCategory);
        mPeripheralManager.setActionPeripheral(mGeneralScannerDeviceCategory);

        mPeripheralManager.connect(mConnectionStatusListener);
    }

    /**
     * The peripheral at a port ID is either a cash box or a read/write peripheral. The cast that
     * does not fit throws ClassCastException, which is swallowed, so only the matching listener is
     * attached. A null peripheral is skipped.
     */
    private void onConnected(int portID) {
        try {
            PosBleCashBoxPeripheral bleCashBDevice = (PosBleCashBoxPeripheral) mPeripheralManager.getPeripheral(portID);
            if (bleCashBDevice != null) {
                bleCashBDevice.setStatusNotify(mCashDrawerStatusUpdateListener);
            }
        } catch (ClassCastException ex) {
        }
        try {
            PosSimpleRWPeripheral rwPeripheral = (PosSimpleRWPeripheral) mPeripheralManager.getPeripheral(portID);
            if (rwPeripheral != null) {
                rwPeripheral.setOnDataReceivedListener(mPortDataReceivedListener);
            }
        } catch (ClassCastException ex) {
        }
    }

    /**
     * Walks every port ID initialize or connect may register: 7 for the cash box, 4 to 6 for BLE
     * COM ports, 10 and 8 for printers, 11 for the scanner. These casts are unguarded, so any
     * peripheral at these IDs must be of the cast type. Unregistered IDs return null and are
     * skipped.
     */
    private void onConnected() {
        PosBleCashBoxPeripheral bleCashBDevice = (PosBleCashBoxPeripheral) mPeripheralManager.getPeripheral(7);
        if (bleCashBDevice != null) {
            bleCashBDevice.setStatusNotify(mCashDrawerStatusUpdateListener);
        }

        PosSimpleRWPeripheral port1Peripheral = (PosSimpleRWPeripheral) mPeripheralManager.getPeripheral(4);
        PosSimpleRWPeripheral port2Peripheral = (PosSimpleRWPeripheral) mPeripheralManager.getPeripheral(5);
        PosSimpleRWPeripheral port3Peripheral = (PosSimpleRWPeripheral) mPeripheralManager.getPeripheral(6);

        if (port1Peripheral != null) {
            port1Peripheral.setOnDataReceivedListener(mPortDataReceivedListener);
        }

        if (port2Peripheral != null) {
            port2Peripheral.setOnDataReceivedListener(mPortDataReceivedListener);
        }

        if (port3Peripheral != null) {
            port3Peripheral.setOnDataReceivedListener(mPortDataReceivedListener);
        }

        PosSimpleRWPeripheral printerPeripheral = (PosSimpleRWPeripheral) mPeripheralManager.getPeripheral(10);
        if (printerPeripheral != null) {
            printerPeripheral.setOnDataReceivedListener(mPortDataReceivedListener);
        }

        printerPeripheral = (PosSimpleRWPeripheral) mPeripheralManager.getPeripheral(8);
        if (printerPeripheral != null) {
            printerPeripheral.setOnDataReceivedListener(mPortDataReceivedListener);
        }

        PosSimpleRWPeripheral scannerPeripheral = (PosSimpleRWPeripheral) mPeripheralManager.getPeripheral(11);
        if (scannerPeripheral != null) {
            scannerPeripheral.setOnDataReceivedListener(mPortDataReceivedListener);
        }
    }

    private void onDisconnected() {
    }

    private void onDisconnected(int portID) {
    }

    /**
     * Mobile stops discovery before dropping the BLE link; fixed disconnects the manager. Both
     * then release the printer and scanner. The manager itself is kept, so connect can follow
     * without initialize.
     */
    public void disconnect() throws Exception {
        if (mPosType == NORVATOR_POS_TYPE_MOBILE) {
            stopDiscoverBleDevice();
            if (mPeripheralManager instanceof PosBlePeripheralManager) {
                ((PosBlePeripheralManager) mPeripheralManager).disconnect();
            }
        } else if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            if (mPeripheralManager != null) {
                mPeripheralManager.disconnect();
            }
        }

        releasePrinter();
        releaseScanner();
    }

    BleDeviceInfo[] getDiscveredBleDeviceList() {
        return null;
    }

    /**
     * Each found device is forwarded to the caller's onBleDiscoveredDevice. A new scan callback is
     * made on every call. Does nothing on a fixed terminal or before mobile initialize.
     */
    public void startDiscoverBleDevice() throws Exception {
        if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            return;
        }

        BleScanDeviceHandler.BleScanCallback scanCallback = new BleScanDeviceHandler.BleScanCallback() {
            @Override
            public void onBleDiscoveredDevice(BleDeviceInfo bdi) {
                if (mCallerCallback != null) {
                    mCallerCallback.onBleDiscoveredDevice(bdi);
                }
            }
        };

        if (mPeripheralManager instanceof PosBlePeripheralManager) {
            ((PosBlePeripheralManager) mPeripheralManager).startDiscoverBleDevice(scanCallback);
        }
    }

    public void stopDiscoverBleDevice() throws Exception {
        if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            return;
        }

        if (mPeripheralManager instanceof PosBlePeripheralManager) {
            ((PosBlePeripheralManager) mPeripheralManager).stopDiscoverBleDevice();
        }
    }

    public ICOMPort.PORT_INFO[] getPortInfoList() {
        return null;
    }

    /**
     * deviceName is not used. The result is the last status the listener recorded for portID, or
     * -1 when none was recorded.
     */
    public int getConnectionStatus(int portID, String deviceName) {
        Integer connectStatus = mConnectionStatus.get(portID);
        if (connectStatus != null) {
            return connectStatus;
        }
        return -1;
    }

    /**
     * A fixed terminal opens the drawer through the printer interface, so a printer must be set
     * up. A mobile terminal kicks the cash box at port ID 7 directly.
     */
    public void openCashDrawer() {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "openCashDrawer");
        }

        if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            mPrinterControl.getPrinterIntf().openCashDrawer();
        } else {
            if (mPeripheralManager != null) {
                PosBleCashBoxPeripheral bleCashBDevice = (PosBleCashBoxPeripheral) mPeripheralManager.getPeripheral(7);
                if (bleCashBDevice != null) {
                    bleCashBDevice.kickCashdrawer();
                }
            }
        }
    }

    /**
     * -1 on a fixed terminal; otherwise the COM port control built by mobile initialize answers.
     */
    public int getPortSettings(int portID, ICOMPort.PORT_CONFIG portSetting) {
        if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            return -1;
        } else {
            return mComPortControl.getPortSettings(portID, portSetting);
        }
    }

    /**
     * Same split as getPortSettings: -1 on a fixed terminal, otherwise the mobile COM port
     * control.
     */
    public int changePortSettings(int portID, ICOMPort.PORT_CONFIG portSetting) {
        if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            return -1;
        } else {
            return mComPortControl.changePortSettings(portID, portSetting);
        }
    }

    /**
     * Does nothing on a fixed terminal; on a mobile one the COM port control saves the current
     * settings.
     */
    public void savePortSettingsPermanently() {
        if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            return;
        } else {
            mComPortControl.savePortSettings();
        }
    }

    /**
     * Null on a fixed terminal, so callers must check before use.
     */
    public ICOMPort getCOMPortControl() {
        if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            return null;
        } else {
            return mComPortControl;
        }
    }

    /**
     * Fixed returns 0. Mobile turns on power for COM 3 through the config peripheral whatever
     * portFlag holds, then returns portFlag unchanged.
     */
    public int undock(int portFlag) {
        if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            return 0;
        } else {
            PosBleConfigPeripheral configPeripheral = (PosBleConfigPeripheral) mPeripheralManager.getPeripheral(0);
            if (configPeripheral != null) {
                configPeripheral.setPowerOnOff(3, true);
            }
            return portFlag;
        }
    }

    /**
     * This and the four getters below return null on a fixed terminal or when the manager is not
     * the BLE one; otherwise the BLE manager answers.
     */
    public String getFwVersion() {
        if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            return null;
        } else {
            if (mPeripheralManager instanceof PosBlePeripheralManager) {
                return ((PosBlePeripheralManager) mPeripheralManager).getFwVersion();
            }
            return null;
        }
    }

    public String getManufactureName() {
        if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            return null;
        } else {
            if (mPeripheralManager instanceof PosBlePeripheralManager) {
                return ((PosBlePeripheralManager) mPeripheralManager).getManufactureName();
            }
            return null;
        }
    }

    public String getSystemID() {
        if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            return null;
        } else {
            if (mPeripheralManager instanceof PosBlePeripheralManager) {
                return ((PosBlePeripheralManager) mPeripheralManager).getSystemID();
            }
            return null;
        }
    }

    public String getSwVersion() {
        if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            return null;
        } else {
            if (mPeripheralManager instanceof PosBlePeripheralManager) {
                return ((PosBlePeripheralManager) mPeripheralManager).getSwVersion();
            }
            return null;
        }
    }

    public String getModelName() {
        if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            return null;
        } else {
            if (mPeripheralManager instanceof PosBlePeripheralManager) {
                return ((PosBlePeripheralManager) mPeripheralManager).getModelName();
            }
            return null;
        }
    }

    /**
     * Moves the scanner to a BLE COM port chosen by port ID, or on a fixed terminal starts it on
     * the given ID. Port IDs 4, 5 and 6 map to COM 1, 2 and 3; any other ID is logged and ignored.
     */
    public void initScanner(int scannerPortId) throws Exception {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "initScanner - change portId = " + scannerPortId);
        }

        if (mPosType == NORVATOR_POS_TYPE_MOBILE) {
            if (mBleDeviceCategory == null) {
                Log.e(TAG, "initPrinter fail, BLEDeviceCategory = null");
                return;
            }

            SettingLoader.PeripheralEntry pe = BleSettingLoader.getInstance().getPeripheralEntry(mBleDeviceCategory);
            if (pe == null) {
                Log.e(TAG, String.format("BLEDeviceCategory [%s] not found", mBleDeviceCategory));
                return;
            }

            int usePort = 0;
            switch (scannerPortId) {
                case 4: {
                    usePort = 1;
                    break;
                }
                case 5: {
                    usePort = 2;
                    break;
                }
                case 6: {
                    usePort = 3;
                    break;
                }
                default: {
                    Log.e(TAG, "initScanner() portId is fail");
                    return;
                }
            }

            // Throws when the printer already holds this port, so one port never serves both
            // devices.
            if (scannerPortId == mPrinterControl.getUsePortId()) {
                Log.e(TAG, String.format("[%s] is use for printer", PosTypeDefinition.PortIDTable.get(scannerPortId)));
                throw new Exception(String.format("[%s] is use for printer", PosTypeDefinition.PortIDTable.get(scannerPortId)));
            }

            // Settings are rebuilt and re-sent only when the port changes. A repeat call for the
            // current port skips the copy and the 3-second wait.
            if (scannerPortId != mScannerControl.getUsePortId()) {
                int totalPort = pe.getPropValueInt("com_port.number");
                String comStr = "com";
                // Finds the first COM whose device_type is "scanner". When none matches, comStr
                // stays "com" and the length test below rejects it.
                for (int i = 1; i < totalPort + 1; i++) {
                    String deviceTypeStr = String.format("com%d.device_type", i);
                    if (pe.getPropValueString(deviceTypeStr).equalsIgnoreCase("scanner")) {
                        comStr = "com" + String.valueOf(i);
                        break;
                    }
                }
                if (comStr.length() > "com".length()) {
                    // Copies the scanner's eight settings under the target COM number. Example: a
                    // scanner set on com2 moved to port ID 6 gives usePort 3, so com2.baud_rate
                    // becomes com3.baud_rate. setBLEComPort(…, 6) then sends it to COM 3. Each
                    // item is cloned before it is renamed.
                    mBleNewScannerPE = BleSettingLoader.getInstance().new PeripheralEntry();
                    mBleNewScannerPE.mDeviceCategory = pe.mDeviceCategory;
                    SettingLoader.PropItem devTypeItem = pe.mPropValueMap.get(comStr + ".device_type");
                    String deviceTypeStr = String.format("com%d.device_type", usePort);
                    SettingLoader.PropItem deviceTypeItemTemp = devTypeItem.clone();
                    deviceTypeItemTemp.name = deviceTypeStr;
                    mBleNewScannerPE.addItem(deviceTypeItemTemp);

                    String baudRateStr = String.format("com%d.baud_rate", usePort);
                    SettingLoader.PropItem baudRateItem = pe.mPropValueMap.get(comStr + ".baud_rate").clone();
                    baudRateItem.name = baudRateStr;
                    mBleNewScannerPE.addItem(baudRateItem);

                    String parityStr = String.format("com%d.parity", usePort);
                    SettingLoader.PropItem COMParityItem = pe.mPropValueMap.get(comStr + ".parity").clone();
                    COMParityItem.name = parityStr;
                    mBleNewScannerPE.addItem(COMParityItem);

                    String dataBitStr = String.format("com%d.data_bit", usePort);
                    SettingLoader.PropItem COMDataBitItem = pe.mPropValueMap.get(comStr + ".data_bit").clone();
                    COMDataBitItem.name = dataBitStr;
                    mBleNewScannerPE.addItem(COMDataBitItem);

                    String stopBitStr = String.format("com%d.stop_bit", usePort);
                    SettingLoader.PropItem COMStopBitItem = pe.mPropValueMap.get(comStr + ".stop_bit").clone();
                    COMStopBitItem.name = stopBitStr;
                    mBleNewScannerPE.addItem(COMStopBitItem);

                    String flowControlStr = String.format("com%d.flow_control", usePort);
                    SettingLoader.PropItem COMFlowControlItem = pe.mPropValueMap.get(comStr + ".flow_control").clone();
                    COMFlowControlItem.name = flowControlStr;
                    mBleNewScannerPE.addItem(COMFlowControlItem);

                    String powerStr = String.format("com%d.power", usePort);
                    SettingLoader.PropItem COMPowerItem = pe.mPropValueMap.get(comStr + ".power").clone();
                    COMPowerItem.name = powerStr;
                    mBleNewScannerPE.addItem(COMPowerItem);

                    String vendorStr = String.format("com%d.vendor", usePort);
                    SettingLoader.PropItem COMVendorItem = pe.mPropValueMap.get(comStr + ".vendor").clone();
                    COMVendorItem.name = vendorStr;
                    mBleNewScannerPE.addItem(COMVendorItem);

                    // Pushes the copied settings to the device before the scanner is started on
                    // the new port.
                    setBLEComPort(mBleNewScannerPE, scannerPortId);
                    // wait init serial port
                    Thread.sleep(3000);
                } else {
                    Log.e(TAG, "initScanner change portId fail");
                    // stay old port
                }
            }

            // mBleNewScannerPE is only assigned when a port change succeeds. When it is not set,
            // the vendor is read from the BLE entry itself.
            SettingLoader.PeripheralEntry scannerPE = (mBleNewScannerPE != null) ? mBleNewScannerPE : pe;
            "opticon".equalsIgnoreCase(scannerPE.getPropValueString(String.format("com%d.vendor", usePort)));
            int iCode = 0;
            // The scanner code is always 0 here. The handler is added only after initialisation,
            // so scans reach the caller from this point on.
            mScannerControl.initScanner(scannerPortId, iCode);
            mScannerControl.getScannerIntf().addScannerDataReceivedHandler(mScannerDataReceivedHandler);
        } else if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            // Uses the category stored by connect. A missing entry returns silently, and the given
            // port ID is passed on without checking.
            SettingLoader.PeripheralEntry pe = GeneralSettingLoader.getInstance().getPeripheralEntry(mGeneralScannerDeviceCategory);
            if (pe == null) {
                return;
            }

            pe.getPropValueString("vendor").equalsIgnoreCase("opticon");
            int iCode = 0;
            mScannerControl.initScanner(scannerPortId, iCode);
            mScannerControl.getScannerIntf().addScannerDataReceivedHandler(mScannerDataReceivedHandler);
        }
    }

    /**
     * This finds the first COM entry typed "scanner" in the BLE settings and maps COM 1, 2 or 3 to
     * port ID 4, 5 or 6. A fixed POS maps USB to 8 and COM to 11.
     */
    public void initScanner() throws Exception {
        if (mPosType == NORVATOR_POS_TYPE_MOBILE) {
            if (mBleDeviceCategory == null) {
                Log.e(TAG, "initScanner fail, BLEDeviceCategory = null");
                return;
            }

            SettingLoader.PeripheralEntry pe = BleSettingLoader.getInstance().getPeripheralEntry(mBleDeviceCategory);
            if (pe == null) {
                Log.e(TAG, String.format("BLEDeviceCategory [%s] not found", mBleDeviceCategory));
                return;
            }

            // find scanner port
            int totalPort = pe.getPropValueInt("com_port.number");
            String comStr = "com";
            int useportNum = -1;
            // A scanner on a COM number above 3 still stops the search, but leaves port ID -1,
            // which is passed to initScanner as is. With no scanner entry, nothing is initialised
            // and no error is raised.
            for (int i = 1; i < totalPort + 1; i++) {
                String deviceTypeStr = "com" + String.valueOf(i) + ".device_type";
                if (pe.getPropValueString(deviceTypeStr).equalsIgnoreCase("scanner")) {
                    comStr = "com" + String.valueOf(i);
                    switch (i) {
                        case 1: {
                            useportNum = 4;
                            break;
                        }
                        case 2: {
                            useportNum = 5;
                            break;
                        }
                        case 3: {
                            useportNum = 6;
                            break;
                        }
                        default: {
                            useportNum = -1;
                            break;
                        }
                    }
                    break;
                }
            }

            if (comStr.length() > "com".length()) {
                int iCode = 0;
                pe.getPropValueString(comStr + ".vendor").equalsIgnoreCase("opticon");
                mScannerControl.initScanner(useportNum, iCode);
                mScannerControl.getScannerIntf().addScannerDataReceivedHandler(mScannerDataReceivedHandler);
            }
        } else if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            // Returns silently when connect has not stored a known scanner category or the
            // connector type is neither USB nor COM.
            SettingLoader.PeripheralEntry pe = GeneralSettingLoader.getInstance().getPeripheralEntry(mGeneralScannerDeviceCategory);
            if (pe == null) {
                return;
            }

            String connectorTypeStr = pe.getPropValueString("connector.type");
            int useportNum;
            if (connectorTypeStr.equalsIgnoreCase("USB")) {
                // A fixed COM scanner is initialised on port ID 11, where
                // loadScannerGeneralSetting registers scanners.
                useportNum = 8;
            } else if (connectorTypeStr.equalsIgnoreCase("COM")) {
                useportNum = 11;
            } else {
                return;
            }

            pe.getPropValueString("vendor").equalsIgnoreCase("opticon");
            int iCode = 0;
            mScannerControl.initScanner(useportNum, iCode);
            mScannerControl.getScannerIntf().addScannerDataReceivedHandler(mScannerDataReceivedHandler);
        }
    }

    /**
     * The handler is removed before the scanner is released, so no further scan data reaches the
     * caller. Does nothing before initialize or when no scanner interface exists.
     */
    public void releaseScanner() {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "releaseScanner");
        }

        if (mScannerControl == null) {
            return;
        }
        IScanner scannerIntf = mScannerControl.getScannerIntf();
        if (scannerIntf == null) {
            return;
        }
        scannerIntf.removeScannerDataReceivedHandler(mScannerDataReceivedHandler);

        mScannerControl.releaseScanner();
    }

    /**
     * This setter and the three below do nothing until both the scanner control and its interface
     * exist.
     */
    public void setScannerReadMode(int readMode) {
        if (mScannerControl == null) {
            return;
        }

        IScanner scannerIntf = mScannerControl.getScannerIntf();
        if (scannerIntf == null) {
            return;
        }

        scannerIntf.setReadMode(readMode);
    }

    public void setScannerAutoTriggerMode(int autoTriggerMode) {
        if (mScannerControl == null) {
            return;
        }

        IScanner scannerIntf = mScannerControl.getScannerIntf();
        if (scannerIntf == null) {
            return;
        }

        scannerIntf.setAutoTriggerMode(autoTriggerMode);
    }

    public void setScannerLightMode(int lightMode) {
        if (mScannerControl == null) {
            return;
        }

        IScanner scannerIntf = mScannerControl.getScannerIntf();
        if (scannerIntf == null) {
            return;
        }

        scannerIntf.setLightMode(lightMode);
    }

    public void setScannerBuzzerMode(int buzzerOnMili, int buzzerFrequencyMode) {
        if (mScannerControl == null) {
            return;
        }
        IScanner scannerIntf = mScannerControl.getScannerIntf();
        if (scannerIntf == null) {
            return;
        }

        scannerIntf.setBuzzerMode(buzzerOnMili, buzzerFrequencyMode);
    }

    /**
     * Printer counterpart of initScanner(int). It maps port IDs 4 to 6 onto COM 1 to 3, refuses a
     * port the scanner holds, and copies the BLE printer settings onto the new port when it
     * changes. The fixed branch throws when the stored printer category has no entry.
     */
    public void initPrinter(int printerPortId) throws Exception {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "initPrinter - change portId = " + printerPortId);
        }

        if (mPosType == NORVATOR_POS_TYPE_MOBILE) {

            if (mBleDeviceCategory == null) {
                Log.e(TAG, "initPrinter fail, BLEDeviceCategory = null");
                return;
            }

            SettingLoader.PeripheralEntry pe = BleSettingLoader.getInstance().getPeripheralEntry(mBleDeviceCategory);
            if (pe == null) {
                Log.e(TAG, String.format("BLEDeviceCategory [%s] not found", mBleDeviceCategory));
                return;
            }

            int usePort = 0;
            switch (printerPortId) {
                case 4: {
                    usePort = 1;
                    break;
                }
                case 5: {
                    usePort = 2;
                    break;
                }
                case 6: {
                    usePort = 3;
                    break;
                }
                default: {
                    Log.e(TAG, "initPrinter() portId is fail");
                    return;
                }
            }

            // Throws rather than sharing a port with the scanner.
            if (printerPortId == mScannerControl.getUsePortId()) {
                Log.e(TAG, String.format("[%s] is use for scanner", PosTypeDefinition.PortIDTable.get(printerPortId)));
                throw new Exception(String.format("[%s] is use for scanner", PosTypeDefinition.PortIDTable.get(printerPortId)));
            }
            // Only a change of port triggers the settings copy, the push through setBLEComPort,
            // and the 3-second wait.
            if (printerPortId != mPrinterControl.getUsePortId()) {
                int totalPort = pe.getPropValueInt("com_port.number");
                String comStr = "com";
                for (int i = 1; i < totalPort + 1; i++) {
                    String deviceTypeStr = String.format("com%d.device_type", i);
                    if (pe.getPropValueString(deviceTypeStr).equalsIgnoreCase("printer")) {
                        comStr = "com" + String.valueOf(i);
                        break;
                    }
                }
                if (comStr.length() > "com".length()) {
                    // Same copy as in initScanner(int). Example: printer settings on com1 moved to
                    // port ID 5 are renamed from com1.* to com2.*.
                    mBleNewPrinterPE = BleSettingLoader.getInstance().new PeripheralEntry();
                    mBleNewPrinterPE.mDeviceCategory = pe.mDeviceCategory;
                    SettingLoader.PropItem devTypeItem = pe.mPropValueMap.get(comStr + ".device_type");
                    String deviceTypeStr = String.format("com%d.device_type", usePort);
                    SettingLoader.PropItem deviceTypeItemTemp = devTypeItem.clone();
                    deviceTypeItemTemp.name = deviceTypeStr;
                    mBleNewPrinterPE.addItem(deviceTypeItemTemp);

                    String baudRateStr = String.format("com%d.baud_rate", usePort);
                    SettingLoader.PropItem baudRateItem = pe.mPropValueMap.get(comStr + ".baud_rate").clone();
                    baudRateItem.name = baudRateStr;
                    mBleNewPrinterPE.addItem(baudRateItem);

                    String parityStr = String.format("com%d.parity", usePort);
                    SettingLoader.PropItem COMParityItem = pe.mPropValueMap.get(comStr + ".parity").clone();
                    COMParityItem.name = parityStr;
                    mBleNewPrinterPE.addItem(COMParityItem);

                    String dataBitStr = String.format("com%d.data_bit", usePort);
                    SettingLoader.PropItem COMDataBitItem = pe.mPropValueMap.get(comStr + ".data_bit").clone();
                    COMDataBitItem.name = dataBitStr;
                    mBleNewPrinterPE.addItem(COMDataBitItem);

                    String stopBitStr = String.format("com%d.stop_bit", usePort);
                    SettingLoader.PropItem COMStopBitItem = pe.mPropValueMap.get(comStr + ".stop_bit").clone();
                    COMStopBitItem.name = stopBitStr;
                    mBleNewPrinterPE.addItem(COMStopBitItem);

                    String flowControlStr = String.format("com%d.flow_control", usePort);
                    SettingLoader.PropItem COMFlowControlItem = pe.mPropValueMap.get(comStr + ".flow_control").clone();
                    COMFlowControlItem.name = flowControlStr;
                    mBleNewPrinterPE.addItem(COMFlowControlItem);

                    String powerStr = String.format("com%d.power", usePort);
                    SettingLoader.PropItem COMPowerItem = pe.mPropValueMap.get(comStr + ".power").clone();
                    COMPowerItem.name = powerStr;
                    mBleNewPrinterPE.addItem(COMPowerItem);

                    String vendorStr = String.format("com%d.vendor", usePort);
                    SettingLoader.PropItem COMVendorItem = pe.mPropValueMap.get(comStr + ".vendor").clone();
                    COMVendorItem.name = vendorStr;
                    mBleNewPrinterPE.addItem(COMVendorItem);
                    setBLEComPort(mBleNewPrinterPE, printerPortId);
                    // wait init serial port
                    Thread.sleep(3000);
                } else {
                    Log.e(TAG, "initPrinter change portId fail");
                    // stay old port
                }
            }
            // mBleNewPrinterPE is only set when a port change succeeds. When it is not set, the
            // vendor is read from the BLE entry itself.
            SettingLoader.PeripheralEntry printerPE = (mBleNewPrinterPE != null) ? mBleNewPrinterPE : pe;
            // The first, second and third vendor strings give codes 0, 1 and 2. Any other vendor,
            // or a missing one, keeps 0.
            String printerVendor = printerPE.getPropValueString(String.format("com%d.vendor", usePort));
            int iPrintCode = 0;
            if ("sii".equalsIgnoreCase(printerVendor)) {
                iPrintCode = 0;
            } else if ("prt".equalsIgnoreCase(printerVendor)) {
                iPrintCode = 1;
            } else if ("star".equalsIgnoreCase(printerVendor)) {
                iPrintCode = 2;
            }
            mPrinterControl.initPrinter(printerPortId, iPrintCode);
        } else {

            if (mPosType == NORVATOR_POS_TYPE_FIXED) {
                // Uses the printer category stored by connect and passes the caller's port ID
                // through unchecked.
                SettingLoader.PeripheralEntry pe = GeneralSettingLoader.getInstance().getPeripheralEntry(mGeneralPrinterDeviceCategory);
                if (pe == null) {
                    throw new Exception("Printer not found.");
                }

                int iPrintCode = 0;
                if (pe.getPropValueString("vendor").equalsIgnoreCase("sii")) {
                    iPrintCode = 0;
                } else if (pe.getPropValueString("vendor").equalsIgnoreCase("prt")) {
                    iPrintCode = 1;
                } else if (pe.getPropValueString("vendor").equalsIgnoreCase("star")) {
                    iPrintCode = 2;
                }
                mPrinterControl.initPrinter(printerPortId, iPrintCode);
            }
        }
    }

    /**
     * Starts the printer on the port its settings name: the first BLE COM typed "printer" on a
     * mobile terminal, or port ID 8 (USB) or 10 (COM) on a fixed one.
     */
    public void initPrinter() throws Exception {
        if (mPosType == NORVATOR_POS_TYPE_MOBILE) {
            if (mBleDeviceCategory == null) {
                Log.e(TAG, "initPrinter fail, BLEDeviceCategory = null");
                return;
            }

            SettingLoader.PeripheralEntry pe = BleSettingLoader.getInstance().getPeripheralEntry(mBleDeviceCategory);
            if (pe == null) {
                Log.e(TAG, String.format("BLEDeviceCategory [%s] not found", mBleDeviceCategory));
                return;
            }

            //find printer port
            int totalPort = pe.getPropValueInt("com_port.number");
            String comStr = "com";
            int useportNum = -1;
            // The COM number maps to port IDs 4 to 6; numbers above 3 give -1, which is still
            // passed on. With no printer entry, nothing is initialised.
            for (int i = 1; i < totalPort + 1; i++) {
                String deviceTypeStr = "com" + String.valueOf(i) + ".device_type";
                if (pe.getPropValueString(deviceTypeStr).equalsIgnoreCase("printer")) {
                    comStr = "com" + String.valueOf(i);
                    switch (i) {
                        case 1: {
                            useportNum = 4;
                            break;
                        }
                        case 2: {
                            useportNum = 5;
                            break;
                        }
                        case 3: {
                            useportNum = 6;
                            break;
                        }
                        default: {
                            useportNum = -1;
                            break;
                        }
                    }
                    break;
                }
            }

            if (comStr.length() > "com".length()) {
                int iPrintCode = 0;

                if (pe.getPropValueString(comStr + ".vendor").equalsIgnoreCase("sii")) {
                    iPrintCode = 0;
                } else if (pe.getPropValueString(comStr + ".vendor").equalsIgnoreCase("prt")) {
                    iPrintCode = 1;
                } else if (pe.getPropValueString(comStr + ".vendor").equalsIgnoreCase("star")) {
                    iPrintCode = 2;
                }
                mPrinterControl.initPrinter(useportNum, iPrintCode);
            }
        } else if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            // Throws when connect has not stored a category with an entry; an unknown connector
            // type returns silently.
            SettingLoader.PeripheralEntry pe = GeneralSettingLoader.getInstance().getPeripheralEntry(mGeneralPrinterDeviceCategory);
            if (pe == null) {
                throw new Exception("Printer not found.");
            }

            String connectorTypeStr = pe.getPropValueString("connector.type");
            int useportNum;
            if (connectorTypeStr.equalsIgnoreCase("USB")) {
                useportNum = 8;
            } else if (connectorTypeStr.equalsIgnoreCase("COM")) {
                useportNum = 10;
            } else {
                return;
            }

            int iPrintCode = 0;
            if (pe.getPropValueString("vendor").equalsIgnoreCase("sii")) {
                iPrintCode = 0;
            } else if (pe.getPropValueString("vendor").equalsIgnoreCase("prt")) {
                iPrintCode = 1;
            } else if (pe.getPropValueString("vendor").equalsIgnoreCase("star")) {
                iPrintCode = 2;
            }
            mPrinterControl.initPrinter(useportNum, iPrintCode);
        }
    }

    /**
     * Fixed-terminal only: starts the printer described by any general-setting category, not just
     * the stored default. A missing category or an unknown connector type returns silently, and a
     * mobile terminal returns at once.
     */
    public void initPrinterWithType(String deviceCategory) throws Exception {
        if (mPosType == NORVATOR_POS_TYPE_MOBILE) {
            return;     // not support
        } else if (mPosType == NORVATOR_POS_TYPE_FIXED) {
            SettingLoader.PeripheralEntry pe = GeneralSettingLoader.getInstance().getPeripheralEntry(deviceCategory);
            if (pe == null) {
                return;
            }

            String connectorTypeStr = pe.getPropValueString("connector.type");
            int useportNum;
            if (connectorTypeStr.equalsIgnoreCase("USB")) {
                useportNum = 8;
            } else if (connectorTypeStr.equalsIgnoreCase("COM")) {
                useportNum = 10;
            } else {
                return;
            }

            // Unlike the other init methods, an unrecognised vendor here gets code 1, not 0.
            int iPrintCode = 1;
            if (pe.getPropValueString("vendor").equalsIgnoreCase("sii")) {
                iPrintCode = 0;
            } else if (pe.getPropValueString("vendor").equalsIgnoreCase("prt")) {
                iPrintCode = 1;
            } else if (pe.getPropValueString("vendor").equalsIgnoreCase("star")) {
                iPrintCode = 2;
            }
            mPrinterControl.initPrinter(useportNum, iPrintCode);
        }
    }

    /**
     * Safe to call before initialize; disconnect also calls it.
     */
    public void releasePrinter() {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "releasePrinter");
        }
        if (mPrinterControl != null) {
            mPrinterControl.releasePrinter();
        }
    }

    /**
     * This and the print calls below check only that the printer control exists, then hand the
     * arguments unchanged to its printer interface, so initPrinter should have run first.
     */
    public void setPrintFormat(int printFormat) {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "setPrintFormat:printFormat:" + printFormat);
        }
        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().setPrinterFormat(printFormat);
        }
    }

    public void setPrintFont(int fontType) {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "setPrintFont: " + fontType);
        }
        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().setPrintFont(fontType);
        }
    }

    public void setPrintCharacterScale(int width, int height) {
        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().setPrintCharacterScale(width, height);
        }
    }

    public void setPrinterSettings(int mode, int startType, int endType, int interval) {
        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().setPrinterSettings(mode, startType, endType, interval);
        }
    }

    public void printData(byte[] data) {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "printData");
        }

        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().printData(data);
        }
    }

    public void printText(String text) {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "printText:text:" + text);
        }

        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().printText(text);
        }
    }

    /**
     * The debug log calls bmp.toString(), so bmp must not be null when debug logging is on.
     */
    public void printImage(Bitmap bmp) {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "printImage:bmp:" + bmp.toString());
        }

        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().printImage(bmp);
        }
    }

    public void printBarCode(String data, int option, int height) {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "printBarCode:data:" + data + ", barcodeType:" + option + ", barcodeMode:" + height);
        }

        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().printBarCode(data, option, height);
        }
    }

    public void printBarCode(String data, int option1, int option2, int option3, int option4, int option5, int option6) {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "printBarCode:data:" + data + ", barcodeType:" + option1 + ", barcodeMode:" + option5);
        }

        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().printBarCode(data, option1, option2, option3, option4, option5, option6);
        }
    }

    public void printBarCode(byte[] data, int option1, int option2, int option3, int option4, int option5, int option6) {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "printBarCode:data:" + data + ", barcodeType:" + option1 + ", barcodeMode:" + option5);
        }

        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().printBarCode(data, option1, option2, option3, option4, option5, option6);
        }
    }

    public void printQRCode(String data, int qrcodeSize, int eccMode, int cellSize) {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "printQRCode:data:" + data + ", qrcodeMode:" + qrcodeSize
                    + ", qrEcc:" + eccMode + ", size:" + cellSize);
        }

        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().printQRCode(data, qrcodeSize, eccMode, cellSize);
        }
    }

    public void resetPrinter() {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "resetPrinter");
        }

        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().resetPrinter();
        }
    }

    public void cutPaper() {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "cutPaper");
        }

        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().cutPaper();
        }
    }

    public void startPage(int mode, int x, int y, int width, int height) {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "startPage:x:" + x + ", y:" + y + ", w:" + width + ", h:" + height);
        }

        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().startPage(mode, x, y, width, height);
        }
    }

    public void stopPage() {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "stopPage");
        }

        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().stopPage();
        }
    }

    public void printPage() {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "printPage");
        }

        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().printPage();
        }
    }

    public void goTo(int offset, int unit) {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "goTo:x:" + offset + ", y:" + unit);
        }

        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().goTo(offset, unit);
        }
    }

    public void goToRel(int offset, int unit) {
        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            Log.d(TAG, "goTo:x:" + offset + ", y:" + unit);
        }

        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().goToRelative(offset, unit);
        }
    }

    public void setPrintLineSpacing(int height) throws ParameterException {
        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().setLineSpace(height);
        }
    }

    /**
     * Checks the interface rather than the control, so initialize must have created the printer
     * control before this is called.
     */
    public void printLogo(int idx) throws ParameterException {
        if (mPrinterControl.getPrinterIntf() == null) {
            return;
        }
        mPrinterControl.getPrinterIntf().printLogo(idx);
    }

    public void registerLogo(int idx, Bitmap sourceBitmap) throws ParameterException, BitmapSizeException {
        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().registerLogo(idx, sourceBitmap);
        }
    }

    public void unregisterLogo(int idx) throws ParameterException {
        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().unregisterLogo(idx);
        }
    }

    public void clearAllLogo() {
        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().clearAllLogo();
        }
    }

    /**
     * -1 when no printer control exists; otherwise the printer interface reports the value.
     */
    public int getNVSpace() {
        if (mPrinterControl != null) {
            return mPrinterControl.getPrinterIntf().getNVSpace();
        } else {
            return -1;
        }
    }

    public void setPrintCharacterSpacing(int space) throws ParameterException {
        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().setCharacterRightSpaceAmount(space);
        }
    }

    /**
     * Blocks or returns as the printer interface decides; does nothing without a printer control.
     */
    public void waitForPrinter() {
        if (mPrinterControl != null) {
            mPrinterControl.getPrinterIntf().waitForPrinter();
        }
    }

    /**
     * Entry built by loadConfigValueMap: a device category and its properties, with property names
     * matched case-insensitively.
     */
    private class PeripheralEntry {
        public String deviceCategory;
        TreeMap<String, PropItem> mPropValueMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        public void addItem(PropItem item) {
            mPropValueMap.put(item.name, item);
        }

        /**
         * The map's comparator already ignores case, so the lower-case retry finds the same item;
         * a missing property returns null.
         */
        public String getPropValueString(String propName) {
            PropItem item = mPropValueMap.get(propName);
            if (item == null) {
                item = mPropValueMap.get(propName.toLowerCase());
            }

            if (item != null) {
                return item.value;
            } else {
                return null;
            }
        }

        /**
         * Returns -1 when the property is missing or its type is not exactly "Integer", which is
         * case-sensitive. A non-numeric value makes parseInt throw NumberFormatException.
         */
        public int getPropValueInt(String propName) {
            PropItem item = mPropValueMap.get(propName);

            if (item == null) {
                return -1;
            }

            if (item.type != null && item.type.equals("Integer")) {
                return Integer.parseInt(item.value);
            }
            return -1;
        }
    }

    /**
     * Raw name, type and value attribute strings of one prop element; any of them stays null when
     * its attribute is absent.
     */
    private class PropItem {
        public String name;
        public String type;
        public String value;
    }

}
