/*
 * Drives a built-in USB receipt printer through the NorvaTor API, covering discovery, device setup
 * and teardown, and printing. Discovery looks for one fixed vendor/product pair and, if present,
 * creates a printer whose address is the USB device name. Once the base class reports the printer
 * ready, the device controller is obtained and initialized. Print jobs then fetch the NorvaTor
 * handle from that controller for every image, text or drawer command. Closing the printer
 * releases the controller and clears the field, so the next ready call initializes it again.
 */
package com.velmeren.Devices.T625;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Pair;

import com.norvator.api.tseries.NorvaTor;
import com.velmeren.Devices.PrintJob;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.PrinterDiscoveryHandler;
import com.velmeren.Devices.ReceiptBuilder;
import com.velmeren.Devices.ReceiptLineInfo;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ICRPrinter extends Printer {
    private static final String DEFAULT_ICR_PRINTER_NAME = "POS Printer";

    private static String DEVICE_NOT_INITIALIZED_ERROR = "Device not initialized";

    private static final int T625_VID = 1561;
    private static final int T625_PID = 278;

    private static final int MIN_IMAGE_HEIGHT = 450;

    public static final String DEFAULT_ICR_PRINTER_ID = "T625";

    private ICRDeviceController mDeviceController;

    private ICRPrinter(Context context, String address) {
        super(context, DEFAULT_ICR_PRINTER_ID, DEFAULT_ICR_PRINTER_NAME);

        setLocation("Built-in");
        setAddress(address);
    }

    @Override
    protected Integer getVendorId() {
        return T625_VID;
    }

    @Override
    protected List<Integer> getProductIds() {
        return Collections.singletonList(T625_PID);
    }

    @Override
    protected synchronized void onPrinterReady() {
        try {
            // super.onPrinterReady runs only if getting and initializing the controller both
            // succeed, so a failed init is only logged and the base class never sees the printer
            // as ready.
            mDeviceController = ICRDeviceController.getInstance();
            mDeviceController.initDevice(getContext());

            super.onPrinterReady();
        } catch (Exception ex) {
            LogManager.log(ex);

            String deviceName = ICDevice.getDeviceName();
            LogManager.log(String.format("Built-in printer for device %s is NOT connected. Details: %s", deviceName, ex.getMessage()));
            // The crash record and analytics event are sent only when the device name starts with
            // "INTEL"; every other failure is logged only.
            if (deviceName.startsWith("INTEL")) {
                DeviceManager.recordException("ICR Printer Init Failed");
                DeviceManager.recordAnalyticsEvent(String.format("printer_init_failed_%s", getBrandName().toLowerCase()));
            }
        }
    }

    // Maps receipt alignment to the NorvaTor print format value (512 = left)
    private int getInternalAlignment(ReceiptLineInfo.FontAlignment alignment) {
        switch (alignment) {
            case ALIGNMENT_CENTER:
                return 1024;
            case ALIGNMENT_RIGHT:
                return 2048;
            default:
                return 512;
        }
    }

    // Returns (format flags, character scale) for the given font size
    private Pair<Integer, Integer> getInternalFontSize(ReceiptLineInfo.FontSize size) {
        // The starting (0, 0) is returned for any size constant the switch does not list, so it
        // falls back to regular text.
        Pair<Integer, Integer> result = new Pair<>(0, 0);

        switch (size) {
            case REGULAR:
                result = new Pair<>(0, 0);
                break;
            case MEDIUM_NARROW:
                result = new Pair<>(0, 1);
                break;
            case MEDIUM_WIDE:
                result = new Pair<>(16, 0);
                break;
            case LARGE:
                result = new Pair<>(16, 1);
                break;
            case EXTRA_LARGE:
                result = new Pair<>(32, 2);
                break;
        }

        return result;
    }

    @Override
    public List<CashDrawerOption> getAvailableCashDrawerOptions() {
        return Arrays.asList(
                CashDrawerOption.None,
                CashDrawerOption.Drawer1);
    }

    @Override
    public boolean isLineModeSupported() {
        // Line (text) mode is offered only when the kitchen receipt layout is Default; other
        // layouts must use image printing.
        return getKitchenReceiptLayoutOption() == KitchenReceiptLayoutOption.Default;
    }

    @Override
    protected synchronized void onPrinterClosed() {
        super.onPrinterClosed();

        // The null check lets a close happen before ready or after a failed init; clearing the
        // field makes the next onPrinterReady fetch and initialize a controller again.
        if (mDeviceController != null) {
            mDeviceController.releaseDevice();
            mDeviceController = null;
        }
    }

    public static PrinterDiscoveryHandler getDiscoveryHandler(Context context, PrinterDiscoveryHandler.DiscoveryListener discoveryListener) {
        return new iCRDiscoveryHandler(context, discoveryListener);
    }

    @Override
    protected PrintJob createPrintJob(PrintJob.Type type, Bitmap bitmap, ReceiptBuilder receiptBuilder, boolean openCashDrawer) {
        return new iCRPrintJob(this, type, bitmap, receiptBuilder, openCashDrawer);
    }

    public static class iCRDiscoveryHandler extends PrinterDiscoveryHandler {
        iCRDiscoveryHandler(Context context, PrinterDiscoveryHandler.DiscoveryListener discoveryListener) {
            super(context, discoveryListener);
        }

        @Override
        public synchronized void startDiscovery() {
            super.startDiscovery();

            // The thread reports at most one printer; with no matching USB device it still reports
            // an empty list and then finishes discovery.
            mDiscoveryThread = new DiscoveryThread(new Runnable() {
                @Override
                public void run() {
                    List<Printer> allPrinters = new ArrayList<>();

                    UsbDevice usbPrinter = ICRPrinter.findUsbDevice(T625_VID, T625_PID);
                    if (usbPrinter != null) {
                        ICRPrinter printer = new ICRPrinter(getContext(), usbPrinter.getDeviceName());
                        allPrinters.add(printer);
                    }

                    onPrintersDiscovered(allPrinters);
                    onDiscoveryFinished();
                }
            });

            mDiscoveryThread.start();
        }
    }

    /**
     * This is an inner class, so every job uses the enclosing printer's current controller and
     * printable width.
     */
    public class iCRPrintJob extends PrintJob {

        iCRPrintJob(Printer printer, Type type, Bitmap image, ReceiptBuilder receiptBuilder, boolean shouldOpenCashDrawer) {
            super(printer, type, image, receiptBuilder, shouldOpenCashDrawer);
        }

        @Override
        protected void sendToPrinter(Bitmap bitmap, boolean shouldOpenCashDrawer) throws Exception {
            NorvaTor norvaTor = mDeviceController.getNorvaTor();
            // Without a NorvaTor handle the job is reported as failed and nothing is sent to the
            // device.
            if (norvaTor == null) {
                onPrintJobError(new PrintJobFailedException(DEVICE_NOT_INITIALIZED_ERROR));
                return;
            }

            // The reset check runs before any command, including the drawer pulse.
            mDeviceController.resetIfNeeded();

            if (shouldOpenCashDrawer) {
                norvaTor.openCashDrawer();
            }

            norvaTor.printImage(bitmap);
            norvaTor.printText("\n");

            // Short images are padded to the minimum paper length before the cut: a 300-pixel-high
            // bitmap gives paperSpace 150, so a blank page 150 high and printable-width wide is
            // printed; at 450 or taller nothing is added.
            int paperSpace = MIN_IMAGE_HEIGHT - bitmap.getHeight();
            if (paperSpace > 0) {
                norvaTor.startPage(0, 0, 0, ICRPrinter.this.getPrintableWidth(), paperSpace);
                norvaTor.printPage();
                norvaTor.stopPage();
            }

            norvaTor.cutPaper();

            // Success is reported only after a 500 ms pause that follows the cut.
            Thread.sleep(500);

            onPrintJobSuccess();
        }

        @Override
        protected void sendToPrinter(ReceiptBuilder builder, boolean shouldOpenCashDrawer) throws Exception {
            NorvaTor norvaTor = mDeviceController.getNorvaTor();
            if (norvaTor == null) {
                onPrintJobError(new PrintJobFailedException(DEVICE_NOT_INITIALIZED_ERROR));
                return;
            }

            mDeviceController.resetIfNeeded();

            if (shouldOpenCashDrawer) {
                norvaTor.openCashDrawer();
            }

            // The drawer has already been opened at this point, and a null builder or empty
            // receipt returns here without reporting success or error.
            if (builder == null) {
                return;
            }

            ArrayList<ReceiptLineInfo> receiptLines = builder.buildReceipt(getPrinter());
            if (receiptLines.isEmpty()) {
                return;
            }

            // Baseline style for the receipt; the null "current" values below make the first line
            // always apply its own size and alignment over it.
            norvaTor.setPrintFont(0);
            norvaTor.setPrintCharacterSpacing(2);
            norvaTor.setPrintLineSpacing(32);
            norvaTor.setPrintFormat(512);

            ReceiptLineInfo.FontSize currentSize = null;
            ReceiptLineInfo.FontColor currentColor = null;
            ReceiptLineInfo.FontAlignment currentAlignment = null;

            StringBuilder sb = new StringBuilder();

            norvaTor.printText("\n\n");

            for (ReceiptLineInfo receiptLine : receiptLines) {
                // The enum values are compared by reference, so a run of lines sharing size, color
                // and alignment is buffered and printed as one block.
                boolean shouldChangeStyle = (currentSize != receiptLine.getFontSize()) ||
                                            (currentColor != receiptLine.getFontColor()) ||
                                            (currentAlignment != receiptLine.getFontAlignment());

                // Buffered text is printed before the style changes, so each block comes out in
                // the style it was collected under.
                if (shouldChangeStyle && !TextUtils.isEmpty(sb.toString())) {
                    norvaTor.printText(sb.toString());
                    sb.delete(0, sb.length());
                }

                if (shouldChangeStyle) {
                    currentSize = receiptLine.getFontSize();
                    currentColor = receiptLine.getFontColor();
                    currentAlignment = receiptLine.getFontAlignment();

                    Pair<Integer, Integer> scalePair = getInternalFontSize(currentSize);
                    // The pair is passed with the scale first and the flags second, e.g. LARGE
                    // (16, 1) becomes setPrintCharacterScale(1, 16).
                    norvaTor.setPrintCharacterScale(scalePair.second, scalePair.first);
                    norvaTor.setPrintFormat(getInternalAlignment(currentAlignment));
                }

                switch (receiptLine.getType()) {
                    case TEXT: {
                        sb.append(receiptLine.getText());
                        sb.append("\n");
                        break;
                    }
                    case SEPARATOR: {
                        // The separator has a fixed length and does not depend on the printable
                        // width.
                        String delimiter = "-----------------------------------------";
                        sb.append(delimiter);
                        sb.append("\n");
                        break;
                    }
                    // Line feeds are buffered with the text; a cut first prints any buffered text
                    // and then goes straight to the device.
                    case LINE_FEED: {
                        sb.append("\n");
                        break;
                    }
                    case LINE_CUT: {
                        // Buffered text is printed first so that it lands above the cut, since
                        // cutPaper goes straight to the device.
                        if (!TextUtils.isEmpty(sb.toString())) {
                            norvaTor.printText(sb.toString());
                            sb.delete(0, sb.length());
                        }
                        norvaTor.cutPaper();
                        break;
                    }
                    default:
                        break;
                }
            }

            // Prints whatever is still buffered after the last line, since a style change or a cut
            // is the only thing that flushes inside the loop.
            String text = sb.toString();
            if (!TextUtils.isEmpty(text)) {
                norvaTor.printText(text);
                sb.delete(0, sb.length());
            }

            onPrintJobSuccess();
        }

        @Override
        protected void pulseDrawer() throws Exception {
            NorvaTor norvaTor = mDeviceController.getNorvaTor();
            if (norvaTor == null) {
                onPrintJobError(new PrintJobFailedException(DEVICE_NOT_INITIALIZED_ERROR));
                return;
            }

            mDeviceController.resetIfNeeded();

            norvaTor.openCashDrawer();

            onPrintJobSuccess();
        }

        /**
         * The device is released in onPrinterClosed instead, so a job has no port of its own to
         * close.
         */
        @Override
        protected synchronized void closePort() {
            // Not applicable
        }
    }
}
