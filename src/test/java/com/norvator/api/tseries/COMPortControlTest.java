package com.norvator.api.tseries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norvator.api.tseries.ble.PosBleConfigPeripheral;
import com.norvator.api.tseries.ble.PosBleConfigReadPeripheral;
import com.norvator.api.tseries.ble.PosBlePeripheralManager;
import com.norvator.api.tseries.connector.BleConnector;
import com.norvator.api.tseries.connector.ComConnector;
import com.norvator.api.tseries.connector.ConnectorConfig;
import com.norvator.api.tseries.intf.ICOMPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class COMPortControlTest {

    /** A mobile POS's COM 1 (port ID 4) gets the stop bits, flow control and power that the caller asks for. */
    @Test
    public void changePortSettingsSendsStopBitsAndFlowControl() throws Exception {
        File port = File.createTempFile("config-port", null);
        port.deleteOnExit();
        ComConnector connector = new ComConnector(null);
        connector.open(new ConnectorConfig("BLE_CONFIG_CMD", port.getPath(), 9600, 8, 0, 1));
        PosBleConfigPeripheral configPeripheral = new PosBleConfigPeripheral("BLE_CONFIG_CMD", 0);
        configPeripheral.setConnector(connector);
        PosBlePeripheralManager manager = new PosBlePeripheralManager();
        manager.addPeripheral(configPeripheral, null);
        manager.setActionPeripheral("BLE_CONFIG_CMD");

        ICOMPort.PORT_CONFIG settings = new ICOMPort.PORT_CONFIG();
        settings.baudRate = PosBleConfigPeripheral.BTCONFIG_BAUDRATE_9600;
        settings.dataBits = PosBleConfigPeripheral.BTCONFIG_DATABIT_8;
        settings.stopBits = PosBleConfigPeripheral.BTCONFIG_STOPBIT_2STOP;
        settings.flowCtrl = true;
        settings.powerEnabled = true;
        new COMPortControl(manager).changePortSettings(4, settings);
        connector.close();

        String sent = Arrays.toString(Files.readAllBytes(port.toPath()));
        assertTrue(sent, sent.contains("64, 4, 1, 2, 13, 10"));
        assertTrue(sent, sent.contains("64, 5, 1, 1, 13, 10"));
        assertTrue(sent, sent.contains("64, 16, 1, 1, 13, 10"));
    }

    /** When COM 1's configuration read gets no answer, getPortSettings reports the failure. */
    @Test
    public void getPortSettingsFailsWithoutAnAnswer() {
        PosBleConfigReadPeripheral readPeripheral = new PosBleConfigReadPeripheral("BLE_COM1_READ_CONFIG_CMD", 1);
        readPeripheral.setConnector(new BleConnector(null));
        PosBlePeripheralManager manager = new PosBlePeripheralManager();
        manager.addPeripheral(readPeripheral, null);
        manager.setActionPeripheral("BLE_COM1_READ_CONFIG_CMD");

        assertEquals(-1, new COMPortControl(manager).getPortSettings(4, new ICOMPort.PORT_CONFIG()));
    }

    /** A read of COM 1's configuration before its connector is set fails instead of answering zeros. */
    @Test
    public void getPortSettingsFailsWithoutAConnector() {
        PosBlePeripheralManager manager = new PosBlePeripheralManager();
        manager.addPeripheral(new PosBleConfigReadPeripheral("BLE_COM1_READ_CONFIG_CMD", 1), null);
        manager.setActionPeripheral("BLE_COM1_READ_CONFIG_CMD");

        assertEquals(-1, new COMPortControl(manager).getPortSettings(4, new ICOMPort.PORT_CONFIG()));
    }
}
