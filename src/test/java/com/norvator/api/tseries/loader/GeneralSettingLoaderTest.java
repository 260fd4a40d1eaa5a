package com.norvator.api.tseries.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GeneralSettingLoaderTest {

    /** Looking for a USB printer that no entry names leaves the default scanner as it was. */
    @Test
    public void findUsbPrinterKeepsTheDefaultScanner() {
        GeneralSettingLoader loader = GeneralSettingLoader.getInstance();
        SettingLoader.PeripheralEntry scanner = loader.new PeripheralEntry();
        scanner.mDeviceCategory = "USB_SCANNER";
        SettingLoader.PropItem type = loader.new PropItem();
        type.name = "device.type";
        type.value = "scanner";
        scanner.addItem(type);
        loader.mPeripheralEntrys.put(scanner.mDeviceCategory, scanner);
        try {
            loader.getPeripheralEntry("T625");
            String defaultScanner = loader.getDefaultScanner();

            assertNull(loader.findUsbPrinter(0x0483, 0x5740));
            assertEquals(defaultScanner, loader.getDefaultScanner());
        } finally {
            loader.mPeripheralEntrys.remove(scanner.mDeviceCategory);
        }
    }
}
