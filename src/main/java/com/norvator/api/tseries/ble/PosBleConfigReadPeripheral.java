package com.norvator.api.tseries.ble;

import android.util.Log;

import com.norvator.api.tseries.base.BasePosPeripheral;
import com.norvator.api.tseries.connector.BleConnector;
import com.norvator.api.tseries.loader.SDKInfoSettingLoader;

/**
 * Reads the POS Ble Peripheral Serial Port Configuration
 */

public class PosBleConfigReadPeripheral extends BasePosPeripheral {
    private final static String TAG = "TSeriesAPI-" + PosBleConfigReadPeripheral.class.getSimpleName();

    public PosBleConfigReadPeripheral(String deviceName, int portId) {
        super(deviceName, portId);
    }

    public class PORT_CFG {
        public int baudRate;
        public int parity;
        public int dataBits;
        public int stopBits;
        public boolean flowCtrl;
        public boolean powerEnabled;

        public String toString() {
            return String.format("baudRate: %d, parity: %d, dataBits: %d, stopBits: %d, flowCtrl: %b, powerEnabled: %b",
                    this.baudRate, this.parity, this.dataBits, this.stopBits, this.flowCtrl, this.powerEnabled);
        }
    };

    @Override
    public void startReadNotify() {

    }

    @Override
    public void stopReadNotify() {

    }

    /**
     * <pre>
     * 	public PORT_CFG getPortConfig()
     * get current configuration setting of this peripheral's port on pos
     *
     * @return PORT_CFG configuration struct, or null if the read failed
     *
     * @Set baudrate: {@link PosBleConfigPeripheral#setBaud(int, int)}
     * @Set parity bit: {@link PosBleConfigPeripheral#setParity(int, int)}
     * @Set stop bit: {@link PosBleConfigPeripheral#setStopBit(int, int)}
     * @Set data bit: {@link PosBleConfigPeripheral#setDataBit(int, int)}
     *
     * @Note Verbose details can be viewed in {@link PORT_CFG}
     * @Note Any changes made to POS configuration will be pending until {@link PosBleConfigPeripheral#saveSettings} command is issued
     * </pre>
     */
    public PORT_CFG getPortConfig() {

        PORT_CFG cfg = new PORT_CFG();

        try {
            if (mConnector != null)
                ((BleConnector) mConnector).requestRead();

            byte[] readBuffer = new byte[16]; // actual return may be longer than 5 bytes
            int count = 10;
            boolean readOK = false;
            while (count-- > 0) {

                int actualSize = getConnector().read(readBuffer, 0, readBuffer.length);
                if (actualSize < 5) { // not enough bytes yet to parse config info
                    Thread.sleep(10);
                    continue;
                }
                cfg.baudRate = readBuffer[0];
                cfg.parity = readBuffer[1];
                cfg.dataBits = readBuffer[2];
                cfg.stopBits = readBuffer[3];

                int miscConfigByte;
                miscConfigByte = readBuffer[4] < 0 ? readBuffer[4] + 256 : readBuffer[4];
                cfg.flowCtrl = (miscConfigByte & PosBleConfigPeripheral.BTCONFIG_PORT_CONFIG_HW_FLOW_CONTROL) > 0;
                cfg.powerEnabled = (miscConfigByte & PosBleConfigPeripheral.BTCONFIG_PORT_CONFIG_POWER) > 0;
                readOK = true;
                if (SDKInfoSettingLoader.getInstance().isDebug()) {
                    Log.d(TAG, "port id:" + mPortId + ", config:" + cfg.toString());
                }
                break;
            }

            if (!readOK) {
                Log.e(TAG, "read cfg for port " + mPortId + "failed.");
                cfg = null;
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            cfg = null;
        } catch (Exception e) {
            e.printStackTrace();
            cfg = null;
        }
        return cfg;
    }
}
