package com.norvator.api.tseries;

import com.norvator.api.tseries.base.BasePeripheralManager;
import com.norvator.api.tseries.base.BasePosPeripheral;
import com.norvator.api.tseries.ble.PosBleConfigPeripheral;
import com.norvator.api.tseries.ble.PosBleConfigReadPeripheral;
import com.norvator.api.tseries.intf.ICOMPort;

/**
 * COM-port access through the peripheral manager: port IDs 4 to 6 read their configuration from
 * peripherals 1 to 3, and peripheral 0 writes settings.
 */
public class COMPortControl implements ICOMPort {

    BasePeripheralManager mPeripheralManager = null;

    public COMPortControl(BasePeripheralManager mPeripheralManager) {
        this.mPeripheralManager = mPeripheralManager;
    }

    /**
     * <p>不需開啟，直接回傳0。</p>
     *
     * @param portId port ID。
     * @see PosTypeDefinition.PORT_ID
     */
    @Override
    public int openCOMPort(final int portId) {
        // Always returns 0; no open step is performed.
        return 0;
    }

    /**
     * <p>透過RS232 COM口送資料。</p>
     *
     * @param portId port ID。
     * @param data   the byte data to send.
     * @param len    the byte data length.
     */
    @Override
    public int writePortData(final int portId, final byte[] data, final int len) {
        // A missing peripheral or a write exception returns -1.
        BasePosPeripheral peripheral = this.getComPeripheral(portId);
        if (peripheral == null) {
            return -1;
        }
        try {
            peripheral.getConnector().write(data, 0, len);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * <p>不需關閉。</p>
     *
     * @param portId port ID。
     */
    @Override
    public void closeCOMPort(final int portId) {

    }

    private BasePosPeripheral getComPeripheral(int portID) {
        return mPeripheralManager.getPeripheral(portID);
    }

    private BasePosPeripheral getComConfigReadPeripheral(int portID) {
        // Port IDs 4, 5 and 6 map to configuration-read peripherals 1, 2 and 3; any other ID has
        // none.
        if (portID == 4) {
            return mPeripheralManager.getPeripheral(1);
        } else if (portID == 5) {
            return mPeripheralManager.getPeripheral(2);
        } else if (portID == 6) {
            return mPeripheralManager.getPeripheral(3);
        }
        return null;
    }

    /**
     * <p>獲取藍牙連接的COM配置。</p>
     *
     * @param portId port ID。
     * @param config 設定檔的結構。
     * @see PORT_CONFIG
     */
    public int getPortSettings(final int portId, final PORT_CONFIG config) {
        BasePosPeripheral configRead = this.getComConfigReadPeripheral(portId);
        if (configRead == null) {
            return -1;
        }
        PosBleConfigReadPeripheral.PORT_CFG cfg = ((PosBleConfigReadPeripheral) configRead).getPortConfig();
        if (config != null && cfg != null) {
            config.baudRate = cfg.baudRate;
            config.dataBits = cfg.dataBits;
            config.flowCtrl = cfg.flowCtrl;
            config.parity = cfg.parity;
            config.powerEnabled = cfg.powerEnabled;
            config.stopBits = cfg.stopBits;
        }
        return cfg != null ? 0 : -1;
    }

    /**
     * <p>設定藍牙配接器。</p>
     *
     * @param portId port ID。
     * @param config 設定檔的結構。
     * @see #getPortSettings(int, PORT_CONFIG)
     */
    public int changePortSettings(final int portId, final PORT_CONFIG config) {
        PosBleConfigPeripheral configWrite = (PosBleConfigPeripheral) mPeripheralManager.getPeripheral(0);
        if (configWrite == null || config == null) {
            return 0;
        }

        int readPortId = -1;
        if (portId == 4) {
            readPortId = 1;
        } else if (portId == 5) {
            readPortId = 2;
        } else if (portId == 6) {
            readPortId = 3;
        }
        if (readPortId != -1) {
            configWrite.setBaud(readPortId, config.baudRate);
            configWrite.setDataBit(readPortId, config.dataBits);
            configWrite.setParity(readPortId, config.parity);
            configWrite.setPowerOnOff(readPortId, config.powerEnabled);
            configWrite.setStopBit(readPortId, config.stopBits);
            configWrite.enableHardwareFlowCtrl(readPortId, config.flowCtrl);
        }
        return 0;
    }

    /**
     * <p>設定藍牙連接配置。</p>
     */
    public void savePortSettings() {
        PosBleConfigPeripheral configWrite = (PosBleConfigPeripheral) mPeripheralManager.getPeripheral(0);
        if (configWrite != null) {
            configWrite.saveSettings();
        }
    }
}
