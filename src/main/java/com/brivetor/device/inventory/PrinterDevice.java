/*
 * Table of the known printers, keyed by USB vendor id, each with its model, cash drawer count,
 * connection type and feature flags, read by the printer inventory.
 */
package com.brivetor.device.inventory;

import com.brivetor.device.enums.ConnectionType;

/**
 * Printers known by USB vendor id. The Rongta printer of the PayPoint is wired to a serial port,
 * drives one cash drawer and reports paper out.
 */
enum PrinterDevice {
    RONGTA(0x0FE6, PrinterSupported.RONGTA, 1, ConnectionType.SERIAL, true, true);

    private final int vendorId;
    private final PrinterSupported deviceType;
    private final int cashDrawers;
    private final ConnectionType connectionType;
    private final boolean chineseMode;
    private final boolean paperOut;

    PrinterDevice(int vendorId, PrinterSupported deviceType, int cashDrawers, ConnectionType connectionType,
                  boolean chineseMode, boolean paperOut) {
        this.vendorId = vendorId;
        this.deviceType = deviceType;
        this.cashDrawers = cashDrawers;
        this.connectionType = connectionType;
        this.chineseMode = chineseMode;
        this.paperOut = paperOut;
    }

    /**
     * Returns the entry whose vendor id matches, or null when the id is unknown, so an
     * unrecognised USB device is not treated as a printer.
     */
    static PrinterDevice findDevice(int vendorId) {
        for (PrinterDevice device : values()) {
            if (device.vendorId == vendorId) {
                return device;
            }
        }
        return null;
    }

    PrinterSupported getDeviceType() {
        return deviceType;
    }

    /**
     * A count of 0 would make Inventory.hasCashDrawer false even with a printer present; the one
     * entry here reports 1.
     */
    int numCashDrawersSupported() {
        return cashDrawers;
    }

    ConnectionType connectionType() {
        return connectionType;
    }

    boolean isChineseModeSupported() {
        return chineseMode;
    }

    boolean isPaperOutSupported() {
        return paperOut;
    }
}
