/*
 * Holds UUID strings that BluetoothLeService and PosBlePeripheralManager parse with
 * UUID.fromString. The vendor characteristics are built from a prefix and a shared tail, and the
 * standard ones sit on the Bluetooth base UUID.
 */
package com.norvator.api.tseries.ble;

/**
 * GATT characteristics of the BLE terminal: the three serial ports (read and write), the port
 * configuration commands, the cash box status and command, and the standard Device Information
 * characteristics.
 */
public class BlePosTerminalGattAttributes {
    /**
     * Each vendor UUID is an eight-character prefix plus this 28-character tail, giving the
     * 36-character form. In the prefixes, a1 to a3 pick the port, and the last two digits pick
     * read (01) or write (02).
     */
    private static final String BASE = "-6e75-4e4f-8b5a-4e4f52564154";

    public static final String QUAN_SERIALPORT_READ_1 = "0000a101" + BASE;
    public static final String QUAN_SERIALPORT_WRITE_1 = "0000a102" + BASE;
    public static final String QUAN_SERIALPORT_READ_2 = "0000a201" + BASE;
    public static final String QUAN_SERIALPORT_WRITE_2 = "0000a202" + BASE;
    public static final String QUAN_SERIALPORT_READ_3 = "0000a301" + BASE;
    public static final String QUAN_SERIALPORT_WRITE_3 = "0000a302" + BASE;
    public static final String QUAN_CONFIG_CMD = "0000a001" + BASE;
    public static final String QUAN_READ_PORT1_CONFIG_CMD = "0000a011" + BASE;
    public static final String QUAN_READ_PORT2_CONFIG_CMD = "0000a012" + BASE;
    public static final String QUAN_READ_PORT3_CONFIG_CMD = "0000a013" + BASE;
    public static final String QUAN_CASHBOX_STATUS = "0000a401" + BASE;
    public static final String QUAN_CASHBOX_CMD = "0000a402" + BASE;

    /**
     * The Client Characteristic Configuration descriptor; BluetoothLeService writes it to switch
     * notifications on.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String SYSTEM_ID = "00002a23-0000-1000-8000-00805f9b34fb";
    public static final String MODEL_NUMBER = "00002a24-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_REVISION = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String SOFTWARE_REVISION = "00002a28-0000-1000-8000-00805f9b34fb";
    public static final String MANUFACTURER_NAME = "00002a29-0000-1000-8000-00805f9b34fb";
}
