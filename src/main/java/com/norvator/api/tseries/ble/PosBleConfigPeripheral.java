package com.norvator.api.tseries.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.norvator.api.tseries.PosTypeDefinition;
import com.norvator.api.tseries.base.BasePosPeripheral;
import com.norvator.api.tseries.loader.SDKInfoSettingLoader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Define POS Ble Peripherals Serial Port Configuration methods
 */

public class PosBleConfigPeripheral extends BasePosPeripheral {

    private final static String TAG = "TSeriesAPI -" + PosBleConfigPeripheral.class.getSimpleName();

    public PosBleConfigPeripheral(String deviceName, int portId) {
        super(deviceName, portId);
    }

    /********************************************************************************************************************
     * >>							BLE Configuration Macro Definitions
     * ********************************************************************************************************************/

    private static final byte[] BTCONFIG_CMD_POSTFIX = {0x0D, 0x0A};
    private static final byte[] BTCONFIG_SAVE_CONFIG_CMD  = {0x09, (byte)0xA0};

    private static final int BTCONFIG_BAUDRATE_CMD        = 0x01;
    private static final int BTCONFIG_PARITY_CMD          = 0x02;
    private static final int BTCONFIG_DATABIT_CMD         = 0x03;
    private static final int BTCONFIG_STOPBIT_CMD         = 0x04;
    private static final int BTCONFIG_HARDWARE_FLOW_CTRL_CMD  = 0x05;
    private static final int BTCONFIG_POWERONOFF_CMD      = 0x10;	//module power on/off
    private static final int BTCONFIG_LED_CMD             = 0x20;	//module indication led on/off
    private static final int BTCONFIG_CMD_PREFIX          = 0x40;

    // Bits of the misc config byte reported for a port
    public final static int BTCONFIG_PORT_CONFIG_HW_FLOW_CONTROL = (1 << 0);
    public final static int BTCONFIG_PORT_CONFIG_POWER 			 = (1 << 1);

    public final static int BTCONFIG_PORT_1 = 0x01;
    public final static int BTCONFIG_PORT_2 = 0x02;
    public final static int BTCONFIG_PORT_3 = 0x03;

    public final static int BTCONFIG_BAUDRATE_1200 	   = 0x00;
    public final static int BTCONFIG_BAUDRATE_2400     = 0x01;
    public final static int BTCONFIG_BAUDRATE_4800 	   = 0x02;
    public final static int BTCONFIG_BAUDRATE_9600 	   = 0x03;
    public final static int BTCONFIG_BAUDRATE_19200    = 0x04;
    public final static int BTCONFIG_BAUDRATE_38400    = 0x05;
    public final static int BTCONFIG_BAUDRATE_57600    = 0x06;
    public final static int BTCONFIG_BAUDRATE_115200   = 0x07;

    public final static int BTCONFIG_PARITY_NONE = 0x00;
    public final static int BTCONFIG_PARITY_EVEN = 0x01;
    public final static int BTCONFIG_PARITY_ODD  = 0x02;

    public final static int BTCONFIG_DATABIT_7 = 0x07;
    public final static int BTCONFIG_DATABIT_8 = 0x08;

    public final static int BTCONFIG_STOPBIT_1STOP = 0x01;
    public final static int BTCONFIG_STOPBIT_2STOP = 0x02;

    public final static int BTCONFIG_POWER_OFF = 0x00;
    public final static int BTCONFIG_POWER_ON = 0x01;

    /********************************************************************************************************************
     * >>							BLE Configuration Module BLE Services
     * ********************************************************************************************************************/
    private InputStream m_config_1_stream;
    private InputStream m_config_2_stream;
    private InputStream m_config_3_stream;

    public class PORT_CFG {
        public int baudRate;
        public int parity;
        public int dataBits;
        public int stopBits;
        public int miscConfigByte;

        public String toString() {
            return "baudRate: " + this.baudRate
                    + ", parity: " + this.parity
                    + ", dataBits: " + this.dataBits
                    + ", stopBits: " + this.stopBits
                    + ", miscConfigByte: " + this.miscConfigByte;
        }
    };

    /********************************************************************************************************************
     * >>							BLE Peripherals Serial Port Baudrate Configuration Methods
     * ********************************************************************************************************************/

    public void initialize(BluetoothLeService bleService) throws Exception {
        mBluetoothLeService = bleService;
        InputStream config_1_stream = bleService.getCharacteristicInputStream(UUID.fromString(BlePosTerminalGattAttributes.QUAN_READ_PORT1_CONFIG_CMD));
        InputStream config_2_stream = bleService.getCharacteristicInputStream(UUID.fromString(BlePosTerminalGattAttributes.QUAN_READ_PORT2_CONFIG_CMD));
        InputStream config_3_stream = bleService.getCharacteristicInputStream(UUID.fromString(BlePosTerminalGattAttributes.QUAN_READ_PORT3_CONFIG_CMD));

        if(config_1_stream == null || config_2_stream == null || config_3_stream == null) {
            Log.e(TAG, "config service not found");
            throw new Exception("config service not found");
        } else {
            if (SDKInfoSettingLoader.getInstance().isDebug()) {
                Log.d(TAG, "config service found");
            }
        }

        m_config_1_stream = config_1_stream;
        m_config_2_stream = config_2_stream;
        m_config_3_stream = config_3_stream;
    }

    private BluetoothLeService mBluetoothLeService = null;

    /**
     * <pre>
     * 	void setBaud(int port, int setBaudRate);
     * Set baudrate for port on pos
     * @param port port ID to set, {@link #BTCONFIG_PORT_1}, {@link #BTCONFIG_PORT_2}, {@link #BTCONFIG_PORT_3}
     * @param setBaudRate set baudrate for port
     *                       {@link #BTCONFIG_BAUDRATE_1200}, {@link #BTCONFIG_BAUDRATE_2400}, {@link #BTCONFIG_BAUDRATE_4800},
     *                       {@link #BTCONFIG_BAUDRATE_9600}, {@link #BTCONFIG_BAUDRATE_19200}, {@link #BTCONFIG_BAUDRATE_38400},
     *                       {@link #BTCONFIG_BAUDRATE_57600}, {@link #BTCONFIG_BAUDRATE_115200}
     * @return void
     *
     * @Note Any changes to the port configuration will NOT take into effect until {@link #saveSettings} command is issued
     * </pre>
     */

    public void setBaud(int port, int setBaudRate){

        ByteBuffer bb = ByteBuffer.allocate(20);
        bb.put(new byte[] {BTCONFIG_CMD_PREFIX, BTCONFIG_BAUDRATE_CMD, (byte) port, (byte) setBaudRate});
        bb.put(BTCONFIG_CMD_POSTFIX);

        byte[] writeBuffer = new byte[bb.position()];
        System.arraycopy(bb.array(), 0, writeBuffer, 0, bb.position());

        int nRet = 0;

        // write the message to the pos
        try {
            nRet = getConnector().write(writeBuffer, 0, writeBuffer.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            if (nRet > 0)
                Log.d(TAG, String.format("[%s] setBaud = %d", PosTypeDefinition.PortIDTable.get(port), setBaudRate));
        }

    }

    /**
     * <pre>
     * 	void setParity(int port, int setParity);
     * Set parity bit for port on pos
     * @param port port ID to set, {@link #BTCONFIG_PORT_1}, {@link #BTCONFIG_PORT_2}, {@link #BTCONFIG_PORT_3}
     * @param setParity set parity for port, {@link #BTCONFIG_PARITY_NONE}, {@link #BTCONFIG_PARITY_EVEN},
     *                                          {@link #BTCONFIG_PARITY_ODD}
     * @return void
     *
     * @Note Any changes to the port configuration will NOT take into effect until {@link #saveSettings} command is issued
     * </pre>
     */
    public void setParity(int port, int setParity){

        ByteBuffer bb = ByteBuffer.allocate(20);
        bb.put(new byte[] {BTCONFIG_CMD_PREFIX, BTCONFIG_PARITY_CMD, (byte) port, (byte) setParity});
        bb.put(BTCONFIG_CMD_POSTFIX);

        byte[] writeBuffer = new byte[bb.position()];
        System.arraycopy(bb.array(), 0, writeBuffer, 0, bb.position());

        int nRet = 0;

        // write the message to the pos
        try {
            nRet = getConnector().write(writeBuffer, 0, writeBuffer.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            if (nRet > 0)
                Log.d(TAG, String.format("[%s] setParity = %d", PosTypeDefinition.PortIDTable.get(port), setParity));
        }
    }

    /**
     * <pre>
     * 	void setDataBit(int port, int dataBit);
     * Set serial data for port on pos
     * @param port port ID to set, {@link #BTCONFIG_PORT_1}, {@link #BTCONFIG_PORT_2}, {@link #BTCONFIG_PORT_3}
     * @param dataBit Data bit to set, {@link #BTCONFIG_DATABIT_7}, {@link #BTCONFIG_DATABIT_8}
     * @return void
     *
     * @Note Any changes to the port configuration will NOT take into effect until {@link #saveSettings} command is issued
     * </pre>
     */
    public void setDataBit(int port, int dataBit){

        ByteBuffer bb = ByteBuffer.allocate(20);
        bb.put(new byte[] {BTCONFIG_CMD_PREFIX, BTCONFIG_DATABIT_CMD, (byte) port, (byte) dataBit});
        bb.put(BTCONFIG_CMD_POSTFIX);

        byte[] writeBuffer = new byte[bb.position()];
        System.arraycopy(bb.array(), 0, writeBuffer, 0, bb.position());

        int nRet = 0;
        // write the message to the pos
        try {
            nRet = getConnector().write(writeBuffer, 0, writeBuffer.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            if (nRet > 0)
                Log.d(TAG, String.format("[%s] setDataBit = %d", PosTypeDefinition.PortIDTable.get(port), dataBit));
        }
    }

    /**
     * <pre>
     * 	void setStopBit(int port, int stopBit);
     * Set stop bit for port on pos
     * @param port port ID to set, {@link #BTCONFIG_PORT_1}, {@link #BTCONFIG_PORT_2}, {@link #BTCONFIG_PORT_3}
     * @param stopBit Stop bit to set, {@link #BTCONFIG_STOPBIT_1STOP}, {@link  #BTCONFIG_STOPBIT_2STOP}
     * @return void
     *
     * @Note Any changes to the port configuration will NOT take into effect until {@link #saveSettings} command is issued
     * </pre>
     */
    public void setStopBit(int port, int stopBit){

        ByteBuffer bb = ByteBuffer.allocate(20);
        bb.put(new byte[] {BTCONFIG_CMD_PREFIX, BTCONFIG_STOPBIT_CMD, (byte) port, (byte) stopBit});
        bb.put(BTCONFIG_CMD_POSTFIX);

        byte[] writeBuffer = new byte[bb.position()];
        System.arraycopy(bb.array(), 0, writeBuffer, 0, bb.position());

        int nRet = 0;
        // write the message to the pos
        try {
            nRet = getConnector().write(writeBuffer, 0, writeBuffer.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            if (nRet > 0)
                Log.d(TAG, String.format("[%s] setStopBit = %d", PosTypeDefinition.PortIDTable.get(port), stopBit));
        }
    }

    /**
     * <pre>
     * 	void setPowerOnOff(int port, boolean on);
     * turn power on or off for port on pos
     * @param port port ID to power on and off, {@link #BTCONFIG_PORT_1}, {@link #BTCONFIG_PORT_2}, {@link #BTCONFIG_PORT_3}
     * @param on {@code true} to power on, {@code false} to power off
     * @return void
     * @Note Any changes to the port configuration will NOT take into effect until {@link #saveSettings} command is issued
     * </pre>
     */
    public void setPowerOnOff(int port, boolean on){
        ByteBuffer bb = ByteBuffer.allocate(20);
        bb.put(new byte[] {BTCONFIG_CMD_PREFIX, BTCONFIG_POWERONOFF_CMD, (byte) port, (byte) (on ? BTCONFIG_POWER_ON : BTCONFIG_POWER_OFF)});
        bb.put(BTCONFIG_CMD_POSTFIX);

        byte[] writeBuffer = new byte[bb.position()];
        System.arraycopy(bb.array(), 0, writeBuffer, 0, bb.position());

        int nRet = 0;
        // write the message to the pos
        try {
            nRet = getConnector().write(writeBuffer, 0, writeBuffer.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            if (nRet > 0)
                Log.d(TAG, String.format("[%s] setPowerOnOff = %b", PosTypeDefinition.PortIDTable.get(port), on));
        }
    }

    /**
     * <pre>
     * 	void enableHardwareFlowCtrl(int port, boolean enabled);
     * Set if hardware flow control is enabled or disabled
     * @param port port ID to set, {@link #BTCONFIG_PORT_1}, {@link #BTCONFIG_PORT_2}, {@link #BTCONFIG_PORT_3}
     * @param enabled hardware flow control switch, {@code true}, {@code false}
     * @return void
     *
     * @Note Any changes to the port configuration will NOT take into effect until {@link #saveSettings} command is issued
     * </pre>
     */
    public void enableHardwareFlowCtrl(int port, boolean enabled)
    {
        ByteBuffer bb = ByteBuffer.allocate(20);
        bb.put(new byte[] {BTCONFIG_CMD_PREFIX, BTCONFIG_HARDWARE_FLOW_CTRL_CMD, (byte) port, (byte) (enabled ? 1 : 0)});
        bb.put(BTCONFIG_CMD_POSTFIX);

        byte[] writeBuffer = new byte[bb.position()];
        System.arraycopy(bb.array(), 0, writeBuffer, 0, bb.position());

        int nRet = 0;
        // write the message to the pos
        try {
            nRet = getConnector().write(writeBuffer, 0, writeBuffer.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            if (nRet > 0)
                Log.d(TAG, String.format("[%s] enableHardwareFlowCtrl = %b", PosTypeDefinition.PortIDTable.get(port), enabled));
        }
    }

    /**
     * <pre>
     * 	void saveSettings();
     * Permanently saves any configuration changes made into the pos device
     *
     * @return void
     *
     * @Note This command needs to be issued to ensure all configuration changes to pos device is saved.
     * </pre>
     */
    public void saveSettings(){

        ByteBuffer bb = ByteBuffer.allocate(20);
        bb.put(new byte[] {BTCONFIG_CMD_PREFIX});
        bb.put(BTCONFIG_SAVE_CONFIG_CMD);
        bb.put(BTCONFIG_CMD_POSTFIX);

        byte[] writeBuffer = new byte[bb.position()];
        System.arraycopy(bb.array(), 0, writeBuffer, 0, bb.position());

        int nRet = 0;
        // write the message to the pos
        try {
            nRet = getConnector().write(writeBuffer, 0, writeBuffer.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (SDKInfoSettingLoader.getInstance().isDebug()) {
            if (nRet > 0)
                Log.d(TAG, "saveSettings");
        }
    }

    /**
     * <pre>
     * 	public PORT_CFG getPortConfig(int port)
     * get current configuration setting on specific port on pos
     * @param port port ID to retrieve configuration, {@link #BTCONFIG_PORT_1}, {@link #BTCONFIG_PORT_2}, {@link #BTCONFIG_PORT_3}
     * @return PORT_CFG configuration struct, or null if the service is not initialized or the read failed
     *
     * @Set baudrate: {@link #setBaud(int, int)}
     * @Set parity bit: {@link #setParity(int, int)}
     * @Set stop bit: {@link #setStopBit(int, int)}
     * @Set data bit: {@link #setDataBit(int, int)}
     *
     * @Note Verbose details can be viewed in {@link PORT_CFG}
     * @Note Any changes made to POS configuration will be pending until {@link #saveSettings} command is issued
     * </pre>
     */
    public PORT_CFG getPortConfig(int port) {

        if(mBluetoothLeService == null)
            return null;

        PORT_CFG cfg = new PORT_CFG();
        BluetoothGattCharacteristic bluetoothGattCharacteristic;
        InputStream configStream;
        if (port == BTCONFIG_PORT_1) {
            bluetoothGattCharacteristic = mBluetoothLeService.findCharacteristic(UUID.fromString(BlePosTerminalGattAttributes.QUAN_READ_PORT1_CONFIG_CMD));
            configStream = m_config_1_stream;
        } else if (port == BTCONFIG_PORT_2) {
            bluetoothGattCharacteristic = mBluetoothLeService.findCharacteristic(UUID.fromString(BlePosTerminalGattAttributes.QUAN_READ_PORT2_CONFIG_CMD));
            configStream = m_config_2_stream;
        } else if (port == BTCONFIG_PORT_3){
            bluetoothGattCharacteristic = mBluetoothLeService.findCharacteristic(UUID.fromString(BlePosTerminalGattAttributes.QUAN_READ_PORT3_CONFIG_CMD));
            configStream = m_config_3_stream;
        } else {
            bluetoothGattCharacteristic = null;
            configStream = null;
        }

        if(bluetoothGattCharacteristic == null)
            return cfg;

        // invoke ble service to read
        mBluetoothLeService.readCharacteristic(bluetoothGattCharacteristic);

        boolean readOK = false;
        try {
            byte[] readBuffer = new byte[16]; // actual return may be longer than 5 bytes
            int count = 10;
            while (count-- > 0) {
                if (configStream.available() > 0) {
                    int actualSize = configStream.read(readBuffer, 0, readBuffer.length);
                    if (actualSize >= 5) { // got enough bytes to parse config info
                        cfg.baudRate = readBuffer[0];
                        cfg.parity = readBuffer[1];
                        cfg.dataBits = readBuffer[2];
                        cfg.stopBits = readBuffer[3];
                        cfg.miscConfigByte = (readBuffer[4] < 0) ? (readBuffer[4] + 256): readBuffer[4];
                        if (SDKInfoSettingLoader.getInstance().isDebug()) {
                            Log.d(TAG, "read cfg for port " + port + " " + cfg.toString());
                        }
                        readOK = true;
                        break;
                    }
                } else {
                    Thread.sleep(10);
                }
            }

            if (!readOK) {
                Log.e(TAG, "read cfg for port " + port + "failed.");
                cfg = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return cfg;
    }

}
