package com.norvator.api.tseries;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.norvator.api.tseries.ble.PosBlePeripheralManager;
import com.norvator.api.tseries.connector.ComConnector;
import com.norvator.api.tseries.connector.ConnectorConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrinterControlTest {

    /** A printer on COM 1 (port ID 4) that never answers the capacity request gives -1, not a wait without end. */
    @Test
    public void getNVSpaceFailsWithoutAnAnswer() throws Exception {
        File port = File.createTempFile("printer-port", null);
        port.deleteOnExit();
        ComConnector connector = new ComConnector(null);
        connector.open(new ConnectorConfig("PRINTER", port.getPath(), 9600, 8, 0, 1));
        PosSimpleRWPeripheral printerPeripheral = new PosSimpleRWPeripheral("PRINTER", 4);
        printerPeripheral.setConnector(connector);
        PosBlePeripheralManager manager = new PosBlePeripheralManager();
        manager.addPeripheral(printerPeripheral, null);
        manager.setActionPeripheral("PRINTER");
        final PrinterControl printerControl = new PrinterControl(manager);
        printerControl.initPrinter(4, PrinterControl.PRINTER_TYPE_PRT);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<Integer> space = executor.submit(() -> printerControl.getPrinterIntf().getNVSpace());
            assertEquals(-1, (int) space.get(20, TimeUnit.SECONDS));
        } finally {
            executor.shutdownNow();
            connector.close();
        }
    }
}
