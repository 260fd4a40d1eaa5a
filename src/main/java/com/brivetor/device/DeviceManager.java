/*
 * Hands out one process-wide set of peripheral objects chosen for the hardware platform.
 * getInstance gets the platform from ProductInfo or takes it as an argument. It reuses the cached
 * manager when the platform matches; otherwise it builds a new one on the application context and
 * runs that platform's init method to fill the peripheral fields. The getters then return whatever
 * init left, including null for hardware the platform lacks. The static instance and platform are
 * shared by every caller, so the printer overloads change settings on the one printer object that
 * all callers hold.
 */
package com.brivetor.device;

import android.content.Context;

import com.brivetor.device.enums.EloPlatform;
import com.brivetor.device.exceptions.UnsupportedEloPlatform;
import com.brivetor.device.exceptions.UnsupportedPeripheralException;
import com.brivetor.device.inventory.Inventory;
import com.brivetor.device.iseries.BarCodeReaderHoneywellImpl;
import com.brivetor.device.iseries.BarCodeReaderNumaImpl;
import com.brivetor.device.paypointRefresh.BarCodeReaderImpl;
import com.brivetor.device.paypointRefresh.CFDImpl;
import com.brivetor.device.paypointRefresh.CashDrawerImpl;
import com.brivetor.device.paypointRefresh.FTDIImpl;
import com.brivetor.device.paypointRefresh.PrinterImpl;
import com.brivetor.device.peripherals.BarCodeReader;
import com.brivetor.device.peripherals.CFD;
import com.brivetor.device.peripherals.CashDrawer;
import com.brivetor.device.peripherals.FTDI;
import com.brivetor.device.peripherals.MotionSensor;
import com.brivetor.device.peripherals.Printer;
import com.brivetor.device.peripherals.Scale;
import com.brivetor.device.peripherals.USB;

public class DeviceManager {

    /**
     * Only device number 0 passes the check in getCashDrawer(int).
     */
    private final static int NUM_CASH_DRAWERS = 1;
    /**
     * Set only after the init method returns, while deviceManager itself is assigned before init
     * runs.
     */
    private static EloPlatform deviceManagerPlatform = null;
    private static DeviceManager deviceManager = null;

    private CashDrawer cashDrawer;
    private CFD cfd;
    private FTDI ftdi;
    private BarCodeReader barCodeReader;
    private Printer printer;
    private ProductInfo product;

    private Context context;

    /**
     * Returns null instead of throwing when ProductInfo cannot identify the platform; a recognised
     * but unsupported platform still throws from the two-argument overload.
     */
    public static DeviceManager getInstance(Context context) throws UnsupportedEloPlatform {
        ProductInfo thisPlatformProductInfo = getPlatformInfo();
        if (thisPlatformProductInfo == null) {
            return null;
        }
        return getInstance(thisPlatformProductInfo.eloPlatform, context);
    }

    public static DeviceManager getInstance(EloPlatform platform, Context context) throws UnsupportedEloPlatform {

        // A cache hit needs both an instance and the same platform; asking for a different
        // platform replaces the cached manager with a new one.
        if ((deviceManager != null) && (deviceManagerPlatform == platform)) {
            return deviceManager;
        }
        // The singleton keeps the application context rather than the caller's context, so it does
        // not hold on to a short-lived Activity.
        Context appContext = context.getApplicationContext();
        switch (platform) {
            case PAYPOINT_1:
            case AECM:
                // ProductInfo can report these two platforms, but no peripheral set exists for
                // them here, so they throw rather than return null.
                throw new UnsupportedEloPlatform("Unsupported Elo Platform", platform);
            case PAYPOINT_2:
                deviceManager = new DeviceManager(appContext);
                deviceManager.initAsPaypoint2();
                break;
            case I_SERIES_1:
            case I_SERIES_2:
            case PUCK:
                deviceManager = new DeviceManager(appContext);
                deviceManager.initAsISeries(appContext);
                break;
            case PAYPOINT_REFRESH:
                deviceManager = new DeviceManager(appContext);
                deviceManager.initAsPaypointRefresh();
                break;
            // Any other enum value yields null and leaves the cached manager and platform
            // unchanged.
            default:
                return null;
        }
        // Recorded last, so the cache check at the top matches only a manager whose init has
        // returned.
        deviceManagerPlatform = platform;
        return deviceManager;
    }

    private DeviceManager(Context context) {
        this.context = context;
    }

    public BarCodeReader getBarCodeReader() {
        return barCodeReader;
    }

    public CashDrawer getCashDrawer() {
        return cashDrawer;
    }

    /**
     * With NUM_CASH_DRAWERS at 1, deviceNo 0 returns the single drawer and 1 or more throws; a
     * negative number also passes the check and returns it.
     */
    public CashDrawer getCashDrawer(int deviceNo) throws UnsupportedPeripheralException {
        if (deviceNo >= NUM_CASH_DRAWERS) {
            throw new UnsupportedPeripheralException("Multiple cashdrawers not supported ", "CashDrawer");
        }
        return cashDrawer;
    }

    public CFD getCfd() {
        return cfd;
    }

    public FTDI getFTDI() {
        return ftdi;
    }

    public Printer getPrinter() {
        return printer;
    }

    /**
     * Sets the baud rate on the shared printer before returning it; on a platform with no printer
     * the argument is ignored and null is returned.
     */
    public Printer getPrinter(int baudrate) {
        if (printer != null) {
            printer.setBaudRate(baudrate);
        }
        return printer;
    }

    /**
     * Also changes the device path; both settings stay on the shared printer for later
     * getPrinter() calls.
     */
    public Printer getPrinter(int baudRate, String devicePath) {
        if (printer != null) {
            printer.setBaudRate(baudRate);
            printer.setPrinterPath(devicePath);
        }
        return printer;
    }

    /**
     * Throws whichever init ran, as do getScale and getMotionSensor.
     */
    public USB getUsb() throws UnsupportedPeripheralException {
        throw new UnsupportedPeripheralException("USB not supported in PAYPOINT_REFRESH", "USB");
    }

    public Scale getScale() throws UnsupportedPeripheralException {
        throw new UnsupportedPeripheralException("Scale not supported in PAYPOINT_REFRESH", "Scale");
    }

    public MotionSensor getMotionSensor() throws UnsupportedPeripheralException {
        throw new UnsupportedPeripheralException("MotionSensor not supported in PAYPOINT_REFRESH", "MotionSensor");
    }

    public static ProductInfo getPlatformInfo() {
        return ProductInfo.getProductInfo();
    }

    /**
     * Builds a new Inventory on each call; nothing is cached.
     */
    public static Inventory getInventory(Context context) {
        return new Inventory(context);
    }

    private void initAsPaypointRefresh() {
        Inventory inventory = getInventory(context);
        // A reader type other than the two listed leaves barCodeReader null.
        switch (inventory.getBcrDeviceType()) {
            case NUMA:
                barCodeReader = new BarCodeReaderImpl(context);
                break;
            case HONEYWELL_N3680:
                // The Honeywell reader on this platform uses the paypoint2_0 implementation, while
                // the other four peripherals come from paypointRefresh.
                barCodeReader = new com.brivetor.device.paypoint2_0.BarCodeReaderImpl(context);
                break;
        }
        cashDrawer = new CashDrawerImpl(context);
        cfd = new CFDImpl(context);
        ftdi = new FTDIImpl(context);
        printer = new PrinterImpl(context);
    }

    /**
     * No printer is created here, so every getPrinter overload returns null on this platform.
     */
    private void initAsPaypoint2() {
        barCodeReader = new com.brivetor.device.paypoint2_0.BarCodeReaderImpl(context);
        cashDrawer = new CashDrawerImpl(context);
        cfd = new CFDImpl(context);
        ftdi = new FTDIImpl(context);
        printer = null;
    }

    /**
     * Uses the Inventory to decide which peripherals exist; absent ones are set to null, and the
     * CFD and printer are null in every case.
     */
    private void initAsISeries(Context context) {
        Inventory inventory = getInventory(context);

        if (inventory.hasBarCodeReader()) {
            switch (inventory.getBcrDeviceType()) {
                case NUMA:
                    barCodeReader = new BarCodeReaderNumaImpl(context);
                    break;
                case HONEYWELL_N3680:
                    barCodeReader = new BarCodeReaderHoneywellImpl(context);
                    break;
            }
        } else {
            barCodeReader = null;
        }
        if (inventory.hasCashDrawer()) {
            cashDrawer = new CashDrawerImpl(context);
        } else {
            cashDrawer = null;
        }
        cfd = null;
        ftdi = new FTDIImpl(context);
        printer = null;
    }

}
