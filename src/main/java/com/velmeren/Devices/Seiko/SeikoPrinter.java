/*
 * Drives a thermal receipt printer over USB or a network/Bluetooth link through the SDK's
 * PrinterManager, plugged into the app's Printer base class. onPrinterReady installs a fresh
 * manager and disconnects any previous one. For USB it connects at that point; for other
 * interfaces each print job connects in openPort and disconnects in closePort. The nested
 * discovery handler reports matching USB devices first and then runs the SDK's own search, turning
 * each PrinterInfo into a printer. Print jobs from every instance share one single-thread
 * executor, so they run one after another.
 */
package com.velmeren.Devices.Seiko;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import com.velmeren.Devices.PrintJob;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.PrinterDiscoveryHandler;
import com.velmeren.Devices.ReceiptBuilder;
import com.velmeren.Devices.ReceiptPrinting;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.LogManager;
import com.brilavik.sdk.thermalprinter.PrinterEvent;
import com.brilavik.sdk.thermalprinter.PrinterInfo;
import com.brilavik.sdk.thermalprinter.PrinterListener;
import com.brilavik.sdk.thermalprinter.PrinterManager;
import com.brilavik.sdk.thermalprinter.printerenum.CuttingMethod;
import com.brilavik.sdk.thermalprinter.printerenum.DrawerNum;
import com.brilavik.sdk.thermalprinter.printerenum.PulseWidth;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SeikoPrinter extends Printer {
    private static final String DEFAULT_SEIKO_PRINTER_ID = "RPE10";
    private static final String DEFAULT_SEIKO_PRINTER_NAME = "Seiko RP-E10/D10 Series";

    private static final int SEIKO_VID = 0x619;
    private static final int SEIKO_PID_RPE10 = 0x123;
    private static final int SEIKO_PID_RPD10 = 0x127;

    private PrinterManager mPrinterManager;
    private int mDeviceType;

    /**
     * Static, so every instance of this class uses the same queue, and its single thread
     * serialises jobs across printers.
     */
    private static ExecutorService sSharedPrintQueue;

    @Override
    protected ExecutorService getPrintQueue() {
        // Recreated lazily when it was never built or has been shut down; this method itself is
        // not synchronized.
        if (sSharedPrintQueue == null || sSharedPrintQueue.isShutdown()) {
            sSharedPrintQueue = Executors.newSingleThreadExecutor();
        }
        return sSharedPrintQueue;
    }

    /**
     * Used for USB devices found by product id; host is the USB device name and becomes the
     * printer's address.
     */
    private SeikoPrinter(Context context, int deviceType, String host) {
        super(context, DEFAULT_SEIKO_PRINTER_ID, DEFAULT_SEIKO_PRINTER_NAME);
        mDeviceType = deviceType;
        setAddress(host);
    }

    private SeikoPrinter(Context context, PrinterInfo info) {
        super(context, DEFAULT_SEIKO_PRINTER_ID, DEFAULT_SEIKO_PRINTER_NAME);

        setName(info.getPrinterModelName());
        // The E10 product id is chosen only when the upper-cased name contains "E10" and not
        // "D10"; anything else falls back to D10, e.g. "RP-E10" gives E10 while a name containing
        // both tokens gives D10.
        final boolean isRpE10 = getName().toUpperCase().contains("E10") && !getName().toUpperCase().contains("D10");
        mDeviceType = isRpE10 ? SEIKO_PID_RPE10 : SEIKO_PID_RPD10;

        // The IP address is preferred over the Bluetooth address; when both are empty the address
        // is left as the base class set it.
        String address = !TextUtils.isEmpty(info.getIpAddress()) ? info.getIpAddress() : info.getBluetoothAddress();
        if (!TextUtils.isEmpty(address)) {
            setAddress(address);
        }

        // The id is keyed on the MAC, else the Bluetooth address, else a composite of the default
        // id, the interface type name and the product id as a decimal number.
        final String macAddress = !TextUtils.isEmpty(info.getMacAddress()) ? info.getMacAddress() : info.getBluetoothAddress();
        if (TextUtils.isEmpty(macAddress)) {
            super.setPrinterId(getExtendedDeviceId(DEFAULT_SEIKO_PRINTER_ID + ":" + getInterfaceType().name() + ":" + mDeviceType));
        } else {
            super.setPrinterId(getExtendedDeviceId(macAddress));
        }
    }

    @Override
    protected boolean restoreSavedProperties() {
        // Falls back to properties saved under the extended default id, so settings stored for the
        // generic entry still apply when the instance lookup finds nothing.
        if (super.restoreSavedProperties()) {
            return true;
        }

        return super.restoreSavedProperties(getExtendedDeviceId(DEFAULT_SEIKO_PRINTER_ID));
    }

    @Override
    public Boolean isDefaultPrinter() {
        String defaultID = Settings.getString(Printer.SETTINGS_DEFAULT_PRINTER_ID_KEY);
        // Any USB instance counts as default when the saved default id merely contains the default
        // id string, whichever instance stored it.
        return (!TextUtils.isEmpty(defaultID) && defaultID.contains(DEFAULT_SEIKO_PRINTER_ID)
            && getInterfaceType() == InterfaceType.USB) || super.isDefaultPrinter();
    }

    private synchronized PrinterManager getPrinterManager() {
        return mPrinterManager;
    }

    /**
     * The old manager is disconnected before it is replaced, so at most one connection is held;
     * passing null only disconnects.
     */
    private synchronized void setPrinterManager(PrinterManager printerManager) {
        if (mPrinterManager != null) {
            disconnect(mPrinterManager);
        }

        mPrinterManager = printerManager;
    }

    @Override
    protected synchronized void onPrinterReady() {
        // The manager is installed before the interface check so that non-USB printers also have
        // one for openPort to connect later.
        PrinterManager printerManager = new PrinterManager();
        setPrinterManager(printerManager);

        if (getInterfaceType() != InterfaceType.USB) {
            super.onPrinterReady();
            return;
        }

        try {
            // Only USB connects here; if it throws, super.onPrinterReady is skipped and the
            // failure is only logged and recorded.
            printerManager.connect(mDeviceType, getContext());
            super.onPrinterReady();
        } catch (Exception e) {
            logError(e, "Initialization failed");
            DeviceManager.recordException("Seiko Printer Init Failed");
            DeviceManager.recordAnalyticsEvent(String.format("printer_init_failed_%s", getBrandName().toLowerCase()));
        }
    }

    @Override
    protected Integer getVendorId() {
        return SEIKO_VID;
    }

    @Override
    protected List<Integer> getProductIds() {
        return Collections.singletonList(mDeviceType);
    }

    @Override
    public boolean isConnected() {
        // A manager exists only between onPrinterReady and onPrinterClosed, so outside that span
        // this reports false.
        return super.isConnected() && getPrinterManager() != null;
    }

    @Override
    protected synchronized void onPrinterClosed() {
        super.onPrinterClosed();
        setPrinterManager(null);
    }

    /**
     * Failures are only logged so that teardown and manager replacement carry on.
     */
    private void disconnect(PrinterManager printerManager) {
        if (printerManager == null) {
            return;
        }

        try {
            printerManager.disconnect();
        } catch (Exception e) {
            logError(e, "Disconnect failed");
        }
    }

    public static class SeikoDiscoveryHandler extends PrinterDiscoveryHandler {
        SeikoDiscoveryHandler(Context context, DiscoveryListener discoveryListener) {
            super(context, discoveryListener);
        }

        /**
         * Each start builds a new thread and stores it in the base class field, which is what
         * interrupt later reaches.
         */
        @Override
        public synchronized void startDiscovery() {
            super.startDiscovery();
            mDiscoveryThread = new DiscoveryThread();
            mDiscoveryThread.start();
        }

        private class DiscoveryThread extends PrinterDiscoveryHandler.DiscoveryThread {
            private final PrinterManager mPrinterManager = new PrinterManager();

            /**
             * SDK discovery is cancelled before the normal interrupt so that a search still in
             * progress is told to stop; errors are logged and ignored.
             */
            @Override
            public void interrupt() {
                try {
                    mPrinterManager.cancelDiscoveryPrinter();
                } catch (Exception e) {
                    LogManager.log(e);
                }
                super.interrupt();
            }

            @Override
            public void run() {
                final List<Printer> printers = new ArrayList<>();

                // USB matches for the two product ids are reported together in one batch before
                // the network search starts.
                UsbDevice device = findUsbDevice(SEIKO_VID, SEIKO_PID_RPE10);
                if (device != null) {
                    printers.add(new SeikoPrinter(getContext(), SEIKO_PID_RPE10, device.getDeviceName()));
                }

                device = findUsbDevice(SEIKO_VID, SEIKO_PID_RPD10);
                if (device != null) {
                    printers.add(new SeikoPrinter(getContext(), SEIKO_PID_RPD10, device.getDeviceName()));
                }

                // A cancel during the USB scan stops the thread before anything is reported or
                // searched.
                if (isCancelled()) {
                    return;
                }

                onPrintersDiscovered(printers);

                // Shared completion step, run either after the SDK's finish event or when starting
                // discovery throws, so onDiscoveryFinished is reached on both paths.
                Runnable btDiscoveryRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onDiscoveryFinished();
                        } catch (Exception | Error e) {
                            onDiscoveryFinished();
                        }
                    }
                };

                try {
                    mPrinterManager.startDiscoveryPrinter(new PrinterListener() {
                        @Override
                        public void finishEvent(PrinterEvent event) {
                            // Event type 2 is skipped
                            if (event.getEventType() == 2 || isCancelled()) {
                                return;
                            }
                            // Every printer the manager found is reported in one batch, then
                            // discovery is marked finished.
                            onPortsDiscovered(mPrinterManager.getFoundPrinter());
                            btDiscoveryRunnable.run();
                        }
                    }, 0, 15000);
                } catch (Exception | Error e) {
                    btDiscoveryRunnable.run();
                }
            }
        }

        /**
         * Each PrinterInfo becomes a printer built through the model-name constructor, and an
         * empty list is still passed on.
         */
        private void onPortsDiscovered(List<PrinterInfo> ports) {
            List<Printer> printers = new ArrayList<>();
            for (PrinterInfo port : ports) {
                printers.add(new SeikoPrinter(getContext(), port));
            }
            onPrintersDiscovered(printers);
        }
    }

    public static PrinterDiscoveryHandler getDiscoveryHandler(Context context, PrinterDiscoveryHandler.DiscoveryListener discoveryListener) {
        return new SeikoDiscoveryHandler(context, discoveryListener);
    }

    @Override
    protected PrintJob createPrintJob(PrintJob.Type type, Bitmap bitmap, ReceiptBuilder receiptBuilder, boolean pulseDrawer) {
        return new SeikoPrintJob(this, type, bitmap, receiptBuilder, pulseDrawer);
    }

    public class SeikoPrintJob extends PrintJob {
        SeikoPrintJob(Printer printer, Type type, Bitmap bitmap, ReceiptBuilder receiptBuilder, boolean pulseDrawer) {
            super(printer, type, bitmap, receiptBuilder, pulseDrawer);
        }

        @Override
        protected void sendToPrinter(Bitmap bitmapToPrint, boolean pulseDrawer) throws Exception {
            // Fetched once, so the drawer, data and cut commands all go to the same manager.
            PrinterManager printerManager = getPrinterManager();

            try {
                // A port failure is reported through onPrintJobError and returns without throwing.
                openPort();
            } catch (Exception e) {
                onPrintJobError(e);
                return;
            }

            // The drawer pulse goes out before printing, and a failure is only logged so the
            // receipt still prints.
            if (pulseDrawer) {
                try {
                    addDrawerCommand(printerManager);
                } catch (Exception e) {
                    LogManager.log(e);
                }
            }

            // The strip count is the height divided by 256 with integer division, e.g. 1000 px
            // gives 3; splitImage decides how the remaining rows are handled.
            int pieceHeight = 256;
            int numPieces = bitmapToPrint.getHeight() / pieceHeight;

            ArrayList<Bitmap> pieces = ReceiptPrinting.splitImage(bitmapToPrint, numPieces);

            for (int i = 0; i < pieces.size(); i++) {
                Bitmap piece = pieces.get(i);
                File file = ReceiptPrinting.getFileFromBitmap(piece, SeikoPrinter.this.getDeviceId());
                // A strip whose file could not be produced is skipped, and the rest still print.
                if (file != null) {
                    printerManager.sendDataFile(file.getPath());
                }
            }

            try {
                // A failed cut is only logged; the port is still closed and the job still reported
                // as successful.
                printerManager.cutPaper(CuttingMethod.CUT_PARTIAL);
            } catch (Exception e) {
                LogManager.log(e);
            }
            closePort();

            onPrintJobSuccess();
        }

        /**
         * Unlike sendToPrinter, any exception here propagates to the caller and success is not
         * reported.
         */
        @Override
        protected void pulseDrawer() throws Exception {
            openPort();
            PrinterManager printerManager = getPrinterManager();
            addDrawerCommand(printerManager);
            closePort();

            onPrintJobSuccess();
        }

        private void addDrawerCommand(PrinterManager printerManager) throws Exception {
            // Every option other than Drawer1 maps to drawer 2.
            DrawerNum drawerNum = (getCashDrawerOption() == CashDrawerOption.Drawer1) ?
                DrawerNum.DRAWER_1 : DrawerNum.DRAWER_2;

            printerManager.openDrawer(drawerNum, PulseWidth.ON_OFF_TIME_100);
        }

        /**
         * USB was connected once in onPrinterReady, so only other interfaces connect per job,
         * using the product id and the address.
         */
        private void openPort() throws Exception {
            PrinterManager printerManager = getPrinterManager();

            if (getInterfaceType() != InterfaceType.USB) {
                printerManager.connect(mDeviceType, getAddress());
            }

            setPortOpen(true);
        }

        @Override
        protected synchronized void closePort() {
            // The port is flagged closed before disconnecting, so the flag is false even when the
            // disconnect fails.
            setPortOpen(false);

            if (getInterfaceType() != InterfaceType.USB) {
                try {
                    getPrinterManager().disconnect();
                } catch (Exception e) {
                    LogManager.log(e);
                }
            }
        }
    }
}
