/*
 * Builds a map of attached USB devices by reading sysfs. Each subdirectory of the root becomes one
 * entry, keyed by the directory name. An entry is added only when both its idVendor and idProduct
 * files can be read. The manufacturer and product names are optional.
 */
package com.norvator.api.tseries.usb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Lists the USB devices from /sys/bus/usb/devices, keyed by their directory name.
 */
public class SysBusUsbManager {
    private static final String SYS_BUS_USB_DEVICES = "/sys/bus/usb/devices";

    private final File mRoot;

    public SysBusUsbManager() {
        this(new File(SYS_BUS_USB_DEVICES));
    }

    /**
     * Package-private, so code in this package can scan a different directory laid out the same
     * way.
     */
    SysBusUsbManager(File root) {
        mRoot = root;
    }

    public HashMap<String, SysBusUsbDevice> getUsbDevices() {
        HashMap<String, SysBusUsbDevice> devices = new HashMap<>();
        File[] dirs = mRoot.listFiles();
        // listFiles returns null when the root is missing or is not a directory; that case gives
        // an empty map, not null.
        if (dirs == null) {
            return devices;
        }
        for (File dir : dirs) {
            String vid = readLine(new File(dir, "idVendor"));
            String pid = readLine(new File(dir, "idProduct"));
            // Directories without ID files, such as interface entries, are skipped rather than
            // stored with null IDs.
            if (vid != null && pid != null) {
                devices.put(dir.getName(), new SysBusUsbDevice(vid, pid,
                        readLine(new File(dir, "manufacturer")), readLine(new File(dir, "product"))));
            }
        }
        return devices;
    }

    /**
     * Returns the first line trimmed of whitespace. It returns null for an empty file, a missing
     * file or any read error, and callers treat all three the same way.
     */
    private static String readLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            return line != null ? line.trim() : null;
        } catch (IOException e) {
            return null;
        }
    }
}
