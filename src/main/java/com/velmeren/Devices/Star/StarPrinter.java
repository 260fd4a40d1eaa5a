/*
 * Wraps a printer found by the StarIO port search as a Printer: the constructor derives the
 * display name, the id and the command emulation from PortInfo. StarDiscoveryHandler searches USB,
 * TCP and Bluetooth ports in turn on a background thread and reports each batch as it completes.
 * StarPrintJob builds commands with the StarIoExt command builder and writes them inside a checked
 * block on a port opened for that job. The open port is held in a synchronized field so closePort
 * can release it from another call.
 */
package com.velmeren.Devices.Star;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.velmeren.Devices.PrintJob;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.PrinterDiscoveryHandler;
import com.velmeren.Devices.ReceiptBuilder;
import com.velmeren.isskit.Helpers.LogManager;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StarPrinter extends Printer {
    private static final String DEFAULT_STAR_PRINTER_NAME = "Star Series";
    private static final String DEFAULT_STAR_PRINTER_ID = "TSP";
    private static final int STAR_VID = 1305;
    /**
     * Model substrings matched against the uppercased name and address in
     * getDefaultPrintableWidth.
     */
    private static List<String> sTwoInchPaperModels = Arrays.asList("MPOP", "PRINT2", "SM-S2", "SM-L2", "SK1-2");
    private static List<String> sFourInchPaperModelsWith = Arrays.asList("SM-S4", "SM-T4");
    /**
     * StarPRNT by default; the constructor switches to StarGraphic when the name or address
     * contains "TSP".
     */
    private StarIoExt.Emulation mEmulationMode = StarIoExt.Emulation.StarPRNT;
    private StarIOPort mCurrentPort = null;

    private StarPrinter(Context context, PortInfo portInfo) {
        super(context, DEFAULT_STAR_PRINTER_ID, DEFAULT_STAR_PRINTER_NAME);

        String deviceName = portInfo.getModelName();
        String deviceAddress = portInfo.getPortName();

        String deviceId;

        // The name comes from the model name, and the generic model name gets the port address
        // appended so several units can be told apart.
        setName(deviceName);
        setAddress(deviceAddress);

        if (DEFAULT_STAR_PRINTER_NAME.equals(getName())) {
            setName(DEFAULT_STAR_PRINTER_NAME + " " + deviceAddress);
        }

        // The id prefers the MAC address, then the USB serial number, then "TSP:" plus the
        // interface type name, such as "TSP:USB", before getExtendedDeviceId extends it.
        if (!TextUtils.isEmpty(portInfo.getMacAddress())) {
            deviceId = portInfo.getMacAddress();
        } else {
            deviceId = portInfo.getUSBSerialNumber();
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = DEFAULT_STAR_PRINTER_ID + ":" + getInterfaceType().name();
            }
        }

        setPrinterId(getExtendedDeviceId(deviceId));

        String deviceNameUpper = getName().toUpperCase();
        String addressUpper = getAddress().toUpperCase();

        // Checked against the final name, which may already include the port address.
        if (deviceNameUpper.contains(DEFAULT_STAR_PRINTER_ID) || addressUpper.contains(DEFAULT_STAR_PRINTER_ID)) {
            mEmulationMode = StarIoExt.Emulation.StarGraphic;
        }
    }

    @Override
    protected boolean restoreSavedProperties() {
        // Falls back to properties saved under the extended id built from an empty device id.
        if (super.restoreSavedProperties()) {
            return true;
        }

        // Otherwise try the alternative device id
        return restoreSavedProperties(getExtendedDeviceId(""));
    }

    @Override
    protected Integer getDefaultPrintableWidth() {
        String uppercaseName = getName().toUpperCase();
        String uppercaseAddress = getAddress().toUpperCase();

        // Four-inch models are checked first, so a name matching both lists gets 832.
        for (String printerModel : sFourInchPaperModelsWith) {
            if (uppercaseName.contains(printerModel) || uppercaseAddress.contains(printerModel)) {
                return 832;
            }
        }

        for (String printerModel : sTwoInchPaperModels) {
            if (uppercaseName.contains(printerModel) || uppercaseAddress.contains(printerModel)) {
                return 384;
            }
        }

        return super.getDefaultPrintableWidth();
    }

    @Override
    protected Integer getVendorId() {
        return STAR_VID;
    }

    private String getPortAddress() {
        String friendlyAddress = super.getAddress();
        // For USB, an address containing slashes is rebuilt from its last two segments parsed as
        // integers, so "/dev/bus/usb/001/005" becomes "USB:1-5"; a non-numeric segment makes
        // Integer.valueOf throw NumberFormatException, and other addresses are returned unchanged.
        if (getInterfaceType() == InterfaceType.USB) {
            if (friendlyAddress.contains("/")) {
                // If address contains "/" it's probably not a friendly address so we need to convert it to "friendly" one
                String[] splitAddress = friendlyAddress.split("/");
                if (splitAddress.length >= 2) {
                    friendlyAddress = "USB:" + Integer.valueOf(splitAddress[splitAddress.length - 2]) + "-" + Integer.valueOf(splitAddress[splitAddress.length - 1]);
                }
            }
        }
        return friendlyAddress;
    }

    /**
     * Synchronized so the printing thread and closePort see the same port reference.
     */
    private synchronized void setCurrentPort(StarIOPort port) {
        mCurrentPort = port;
    }

    private synchronized StarIOPort getCurrentPort() {
        return mCurrentPort;
    }

    public static class StarDiscoveryHandler extends PrinterDiscoveryHandler {
        private class DiscoveryThread extends PrinterDiscoveryHandler.DiscoveryThread {
            @Override
            public void run() {
                List<PortInfo> portInfos = new ArrayList<>();

                // Each failed search is swallowed, including Errors, so the remaining interfaces
                // are still searched; cancellation is checked before each batch is reported, and
                // onDiscoveryFinished is reached only if discovery is never cancelled.
                try {
                    portInfos.addAll(StarIOPort.searchPrinter("USB:", getContext()));
                } catch (Exception | Error e) {
                    // Do nothing
                }

                if (isCancelled()) {
                    return;
                }

                onPortsDiscovered(portInfos);
                portInfos.clear();

                try {
                    portInfos.addAll(StarIOPort.searchPrinter("TCP:", getContext()));
                } catch (Exception | Error e) {
                    // Do nothing
                }

                if (isCancelled()) {
                    return;
                }

                onPortsDiscovered(portInfos);
                portInfos.clear();

                try {
                    portInfos.addAll(StarIOPort.searchPrinter("BT:", getContext()));
                } catch (Exception | Error e) {
                    // Do nothing
                }

                if (isCancelled()) {
                    return;
                }

                onPortsDiscovered(portInfos);
                onDiscoveryFinished();
            }
        }

        StarDiscoveryHandler(Context context, DiscoveryListener discoveryListener) {
            super(context, discoveryListener);
        }

        @Override
        public synchronized void startDiscovery() {
            // The base class runs first, and only then is a new discovery thread created and
            // started.
            super.startDiscovery();

            mDiscoveryThread = new DiscoveryThread();
            mDiscoveryThread.start();
        }

        private void onPortsDiscovered(List<PortInfo> portInfos) {
            List<Printer> printers = new ArrayList<>();

            for (PortInfo portInfo : portInfos) {
                String portName = portInfo.getPortName();
                if (!TextUtils.isEmpty(portName)) {
                    portName = portName.toUpperCase();
                    // Because && binds tighter than ||, TCP and USB ports are always accepted,
                    // while Bluetooth ports are accepted only when their name contains "STAR".
                    if (portName.startsWith("TCP:") ||
                            portName.startsWith("USB:") ||
                            portName.startsWith("BT:") && portName.contains("STAR")) {
                        printers.add(new StarPrinter(getContext(), portInfo));
                    }
                }
            }

            onPrintersDiscovered(printers);
        }
    }

    public static PrinterDiscoveryHandler getDiscoveryHandler(Context context, PrinterDiscoveryHandler.DiscoveryListener discoveryListener) {
        return new StarDiscoveryHandler(context, discoveryListener);
    }

    public class StarPrintJob extends PrintJob {
        StarPrintJob(Printer printer, Type type, Bitmap bitmap, ReceiptBuilder receiptBuilder, boolean shouldOpenCashDrawer) {
            super(printer, type, bitmap, receiptBuilder, shouldOpenCashDrawer);
        }

        @Override
        protected void sendToPrinter(Bitmap receiptImage, boolean shouldOpenCashDrawer) throws Exception {
            // Commands are built in order: begin, an optional drawer pulse before the image, the
            // bitmap scaled to the printable width, a full cut with feed, then end.
            ICommandBuilder builder = StarIoExt.createCommandBuilder(mEmulationMode);
            builder.beginDocument();

            if (shouldOpenCashDrawer) {
                addDrawerCommand(builder);
            }

            builder.appendBitmap(receiptImage, false, getPrintableWidth(), true);
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.FullCutWithFeed);
            builder.endDocument();

            byte[] commands = builder.getCommands();
            sendCommandsToPrinter(commands);
        }

        @Override
        protected void pulseDrawer() throws Exception {
            ICommandBuilder builder = StarIoExt.createCommandBuilder(mEmulationMode);
            builder.beginDocument();

            addDrawerCommand(builder);

            builder.endDocument();

            byte[] commands = builder.getCommands();
            sendCommandsToPrinter(commands);
        }

        private void addDrawerCommand(ICommandBuilder builder) {
            // Drawer1 maps to peripheral channel 1; any other option maps to channel 2.
            builder.appendPeripheral((getCashDrawerOption() == CashDrawerOption.Drawer1) ? ICommandBuilder.PeripheralChannel.No1 : ICommandBuilder.PeripheralChannel.No2);
        }

        private void sendCommandsToPrinter(final byte[] commands) throws Exception {
            StarIOPort port = null;
            try {
                // Opens the port with a 10000 ms timeout and empty settings, records it as
                // current, and waits 500 ms; a null port then throws and is reported through
                // onPrintJobError.
                port = StarIOPort.getPort(getPortAddress(), "", 10000, getContext());
                setPortOpen(port != null);
                StarPrinter.this.setCurrentPort(port);
                Thread.sleep(500); // Allow port to fully open before using it

                if (port == null) {
                    throw new StarIOPortException("Failed to open port");
                }

                // An offline printer aborts before writing; after the write, endCheckedBlock waits
                // up to 30000 ms, and cover, paper and offline are checked in that order, the
                // first match failing the job.
                StarPrinterStatus status = port.beginCheckedBlock();
                if (status.offline) {
                    throw new StarIOPortException("Printer is offline.");
                }

                port.setEndCheckedBlockTimeoutMillis(30000);
                port.writePort(commands, 0, commands.length);
                status = port.endCheckedBlock();

                if (status.coverOpen) {
                    throw new StarIOPortException("Cover is open");
                } else if (status.receiptPaperEmpty) {
                    throw new StarIOPortException("Printer is out of paper");
                } else if (status.offline) {
                    throw new StarIOPortException("Printer is offline");
                }

                onPrintJobSuccess();
            } catch (StarIOPortException ex) {
                onPrintJobError(ex);
            } finally {
                closePort(port);
            }
        }

        @Override
        protected synchronized void closePort() {
            closePort(StarPrinter.this.getCurrentPort());
        }

        /**
         * The port is marked closed even when there is none; if release fails, the exception is
         * logged and the current port stays set.
         */
        private synchronized void closePort(StarIOPort port) {
            setPortOpen(false);
            if (port != null) {
                try {
                    StarIOPort.releasePort(port);
                    StarPrinter.this.setCurrentPort(null);
                } catch (StarIOPortException ex) {
                    LogManager.log(ex);
                }
            }
        }
    }

    @Override
    protected PrintJob createPrintJob(PrintJob.Type printJobType, Bitmap receiptImage, ReceiptBuilder receiptBuilder, boolean shouldOpenCashDrawer) {
        return new StarPrintJob(this, printJobType, receiptImage, receiptBuilder, shouldOpenCashDrawer);
    }
}
