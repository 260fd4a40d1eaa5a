/*
 * Drives one receipt printer over USB or the network through a shared printer-service binder kept
 * in a static weak reference, which every instance, discovery run and print job reads at the
 * moment it needs it. Discovery probes two fixed USB vendor/product pairs on a background thread
 * and reports at most one printer. A print job runs open port, write command list, wait, close
 * port, and reports its outcome only after the close attempt finishes. Readiness and connection
 * checks both fail while the binder is unset or has been collected.
 */
package com.velmeren.Devices;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.SocketClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.TaskCallback;
import net.posprinter.utils.BitmapProcess;
import net.posprinter.utils.BitmapToByteData;
import net.posprinter.utils.DataForSendToPrinterPos80;

public class FranposPrinter extends Printer {
    private static final String DISCONNECT_FAILED_ERROR = "Disconnect failed";
    private static final String PRINTER_ADDRESS_INVALID_ERROR = "Printer address invalid";
    private static final String PRINTER_SERVICE_NOT_READY_ERROR = "Printer service not ready";
    private static final String PRINTER_COMMAND_FAILED_ERROR = "Print command failed";

    /**
     * Milliseconds slept after a write finishes and before the port is disconnected; the sleep
     * runs on whichever thread delivers the write callback.
     */
    private static final int PORT_CLOSE_DELAY = 500;

    private static final String DEFAULT_FRANPOS_PRINTER_ID = "XPV320L";
    private static final String DEFAULT_FRANPOS_PRINTER_NAME = "Franpos XP Series";
    private static final String DEFAULT_FRANPOS_PRINTER_NAME_LAN = "Network Printer";

    /**
     * The two vendor/product pairs below are probed in this order during discovery, and both
     * product ids feed getProductIds.
     */
    private static final int X_PRINTER_VID = 1155;
    private static final int X_PRINTER_PID = 22339;

    private static final int X_PRINTER_VID_2 = 8137;
    private static final int X_PRINTER_PID_2 = 8214;

    /**
     * Set only by the UsbDevice constructor, so printers made from an address string report a null
     * vendor id.
     */
    private Integer mVendorId;
    /**
     * Static and weak so one binder is shared by all printers and jobs without keeping it alive;
     * get() can return null once it is collected, which callers treat like an unset service.
     */
    private static WeakReference<IMyBinder> sPrinterServiceBinder;

    /**
     * Used by discovery: the USB device name becomes the address, and the vendor id is recorded
     * after the chaining constructor has run.
     */
    private FranposPrinter(Context context, UsbDevice device) {
        this(context, device.getDeviceName());

        mVendorId = device.getVendorId();
    }

    /**
     * A null address is stored as an empty string, which onPrinterReady later rejects. For a LAN
     * printer the id becomes the default id, an underscore and the address, e.g. XPV320L_ followed
     * by the address, so each network printer gets its own id, and it starts disabled.
     */
    public FranposPrinter(Context context, String printerAddress) {
        super(context, DEFAULT_FRANPOS_PRINTER_ID, DEFAULT_FRANPOS_PRINTER_NAME);

        setAddress(printerAddress != null ? printerAddress.trim() : "");
        setName(DEFAULT_FRANPOS_PRINTER_NAME);

        if (getInterfaceType() == InterfaceType.LAN) {
            setPrinterId(String.format("%s_%s", getPrinterId(), getAddress()));
            setEnabled(false);
        }
    }

    /**
     * Synchronized on the class together with setPrinterService so readers see the latest
     * reference; returns null both when no binder was set and when it has been collected.
     */
    public static synchronized IMyBinder getPrinterService() {
        return sPrinterServiceBinder != null ? sPrinterServiceBinder.get() : null;
    }

    /**
     * Passing null clears the shared service, after which discovery finishes with no printers and
     * each job fails in openPort with the service-not-ready error.
     */
    public static synchronized void setPrinterService(IMyBinder binder) {
        sPrinterServiceBinder = binder != null ? new WeakReference<>(binder) : null;
    }

    @Override
    protected synchronized void onPrinterReady() {
        // The empty-address message wins when both checks fail, since the ternary tests the
        // address first; the base readiness handling runs only when both a service and an address
        // exist.
        if (getPrinterService() == null || TextUtils.isEmpty(getAddress())) {
            logMessage(TextUtils.isEmpty(getAddress()) ? PRINTER_ADDRESS_INVALID_ERROR : PRINTER_SERVICE_NOT_READY_ERROR);
        } else {
            super.onPrinterReady();
        }
    }

    /**
     * The argument is ignored: USB printers get DEFAULT_FRANPOS_PRINTER_NAME and every other
     * interface type gets DEFAULT_FRANPOS_PRINTER_NAME_LAN, so callers cannot rename this printer.
     */
    @Override
    public void setName(String name) {
        if (getInterfaceType() == InterfaceType.USB) {
            super.setName(DEFAULT_FRANPOS_PRINTER_NAME);
        } else {
            super.setName(DEFAULT_FRANPOS_PRINTER_NAME_LAN);
        }
    }

    /**
     * Falls back to properties saved under an extended device id only when the base lookup finds
     * nothing.
     */
    @Override
    protected boolean restoreSavedProperties() {
        if (super.restoreSavedProperties()) {
            return true;
        }

        return restoreSavedProperties(getExtendedDeviceId("\u00ff"));
    }

    @Override
    protected Integer getVendorId() {
        return mVendorId;
    }

    /**
     * Both known product ids are returned no matter which device this instance came from.
     */
    @Override
    protected List<Integer> getProductIds() {
        return Arrays.asList(X_PRINTER_PID, X_PRINTER_PID_2);
    }

    /**
     * Needs both the base connection state and a live shared binder.
     */
    public boolean isConnected() {
        return super.isConnected() && getPrinterService() != null;
    }

    public static PrinterDiscoveryHandler getDiscoveryHandler(Context context, PrinterDiscoveryHandler.DiscoveryListener listener) {
        return new FranposDiscoveryHandler(context, listener);
    }

    @Override
    protected PrintJob createPrintJob(PrintJob.Type type, Bitmap bitmap, ReceiptBuilder receiptBuilder, boolean openCashDrawer) {
        return new FranposPrintJob(this, type, bitmap, receiptBuilder, openCashDrawer);
    }

    @Override
    protected String getBrandName() {
        return "";
    }

    public static class FranposDiscoveryHandler extends PrinterDiscoveryHandler {
        FranposDiscoveryHandler(Context context, DiscoveryListener listener) {
            super(context, listener);
        }

        @Override
        public synchronized void startDiscovery() {
            super.startDiscovery();

            // Ends discovery at once, without reporting any printer list, when no binder is
            // available.
            if (getPrinterService() == null) {
                onDiscoveryFinished();
                return;
            }

            mDiscoveryThread = new DiscoveryThread(new Runnable() {
                @Override
                public void run() {
                    List<Printer> printers = new ArrayList<>();

                    // The second pair is tried only when the first finds nothing, so the list
                    // holds at most one printer; it is reported even when empty, before the
                    // finished notice.
                    UsbDevice printer = Printer.findUsbDevice(X_PRINTER_VID, X_PRINTER_PID);
                    if (printer == null) {
                        printer = Printer.findUsbDevice(X_PRINTER_VID_2, X_PRINTER_PID_2);
                    }

                    if (printer != null) {
                        printers.add(new FranposPrinter(getContext(), printer));
                    }

                    onPrintersDiscovered(printers);
                    onDiscoveryFinished();
                }
            });
            mDiscoveryThread.start();
        }

        public synchronized void cancelDiscovery() {
            super.cancelDiscovery();
        }

        private void onPortsDiscovered(List<String> printerAddresses) {
            final List<Printer> printerList = new ArrayList<>();
            for (String address : printerAddresses) {
                printerList.add(new FranposPrinter(getContext(), address));
            }
            onPrintersDiscovered(printerList);
        }
    }

    /**
     * Inner class, so it reads the enclosing printer's address, interface type, context, printable
     * width and drawer option when the job runs.
     */
    public class FranposPrintJob extends PrintJob {
        FranposPrintJob(Printer printer, Type type, Bitmap bitmap, ReceiptBuilder receiptBuilder, boolean openCashDrawer) {
            super(printer, type, bitmap, receiptBuilder, openCashDrawer);
        }

        /**
         * Without a service the job fails directly and the callback is never called. USB connects
         * by the stored device name, every other interface type by the address on a fixed port; on
         * success the port is marked open before the callback runs, and on failure the callback
         * gets an interface-specific error.
         */
        private void openPort(final Callback callback) {
            final IMyBinder printerService = getPrinterService();
            if (printerService == null) {
                onPrintJobError(new PrintJobFailedException(PRINTER_SERVICE_NOT_READY_ERROR));
                return;
            }

            if (FranposPrinter.this.getInterfaceType() == InterfaceType.USB) {
                printerService.ConnectUsbPort(FranposPrinter.this.getContext(), FranposPrinter.this.getAddress(), new TaskCallback() {
                    @Override
                    public void OnSucceed() {
                        setPortOpen(true);

                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void OnFailed() {
                        if (callback != null) {
                            callback.onError(new PrintJobFailedException("USB connect failed"));
                        }
                    }
                });
            } else {
                printerService.ConnectNetPort(FranposPrinter.this.getAddress(), 9100, new TaskCallback() {
                    @Override
                    public void OnSucceed() {
                        setPortOpen(true);

                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void OnFailed() {
                        if (callback != null) {
                            callback.onError(new PrintJobFailedException("LAN connect failed"));
                        }
                    }
                });
            }
        }

        /**
         * The service is fetched again after the port opens because the weak reference may have
         * been cleared in the meantime. Write success and write failure both lead to
         * closePortAfterDelay, with a failure passed along as the pending error so it is reported
         * only after the close attempt; a connect failure skips the close and is reported
         * directly.
         */
        private void sendCommandsToPrinter(final ProcessData printerData) {
            openPort(new Callback() {
                @Override
                public void onSuccess(Object object) {
                    final IMyBinder printerService = getPrinterService();
                    if (printerService == null) {
                        onPrintJobError(new PrintJobFailedException(PRINTER_SERVICE_NOT_READY_ERROR));
                        return;
                    }

                    printerService.WriteSendData(new TaskCallback() {
                        @Override
                        public void OnSucceed() {
                            closePortAfterDelay(PORT_CLOSE_DELAY, null);
                        }

                        @Override
                        public void OnFailed() {
                            logMessage(PRINTER_COMMAND_FAILED_ERROR);
                            closePortAfterDelay(PORT_CLOSE_DELAY, new PrintJobFailedException(PRINTER_COMMAND_FAILED_ERROR));
                        }
                    }, printerData);
                }

                @Override
                public void onError(Exception e) {
                    // A null exception is logged with a generic text and still passed on as null.
                    logMessage(e != null ? e.getMessage() : "Unknown printer error");
                    onPrintJobError(e);
                }
            });
        }

        /**
         * Blocks the calling thread for delay milliseconds before disconnecting.
         */
        private void closePortAfterDelay(int delay, final Exception error) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                onPrintJobInterruption(e);
            }

            // The job outcome depends only on the error handed in: both close callbacks report
            // that error, or success when it is null, so a failed disconnect never changes the
            // result.
            closePort(new Callback() {
                @Override
                public void onSuccess(Object object) {
                    if (error != null) {
                        onPrintJobError(error);
                    } else {
                        onPrintJobSuccess();
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (error != null) {
                        onPrintJobError(error);
                    } else {
                        onPrintJobSuccess();
                    }
                }
            });
        }

        @Override
        protected void sendToPrinter(final Bitmap bitmap, final boolean openDrawer) throws Exception {
            sendCommandsToPrinter(new ProcessData() {
                @Override
                public List<byte[]> processDataBeforeSend() {
                    List<byte[]> commands = new ArrayList<>();

                    commands.add(DataForSendToPrinterPos80.initializePrinter());

                    if (openDrawer) {
                        addDrawerCommand(commands);
                    }

                    List<Bitmap> bitmaps = BitmapProcess.cutBitmap(216, bitmap);
                    for (int i = 0; i < bitmaps.size(); i++) {
                        commands.add(DataForSendToPrinterPos80.printRasterBmp(0, bitmaps.get(i), BitmapToByteData.BmpType.Grey, BitmapToByteData.AlignType.Center, FranposPrinter.this.getPrintableWidth()));
                    }

                    commands.add(DataForSendToPrinterPos80.selectCutPagerModerAndCutPager(66, 1));

                    return commands;
                }
            });
        }

        @Override
        protected void pulseDrawer() throws Exception {
            sendCommandsToPrinter(new ProcessData() {
                @Override
                public List<byte[]> processDataBeforeSend() {
                    List<byte[]> commands = new ArrayList<>();

                    commands.add(DataForSendToPrinterPos80.initializePrinter());
                    addDrawerCommand(commands);

                    return commands;
                }
            });
        }

        /**
         * The first argument is 0 for Drawer1 and 1 for any other drawer option, including a null
         * option.
         */
        private void addDrawerCommand(List<byte[]> commands) {
            commands.add(DataForSendToPrinterPos80.openCashboxRealtime(FranposPrinter.this.getCashDrawerOption() == CashDrawerOption.Drawer1 ? 0 : 1, 1));
        }

        /**
         * Closes without a callback, which logs the dispose message and drops the disconnect
         * result.
         */
        protected synchronized void closePort() {
            closePort(null);
        }

        /**
         * The port is marked closed before the disconnect is attempted, so the flag reads closed
         * even if the disconnect fails or the service is gone. A missing service, a reported
         * failure and an exception thrown by the call all reach the callback's onError; with a
         * null callback the last two are only logged and a missing service returns silently.
         */
        private void closePort(final Callback callback) {
            logMessage(callback != null ? "Close port" : "Close port and dispose");
            setPortOpen(false);

            final IMyBinder printerService = getPrinterService();
            if (printerService == null) {
                if (callback != null) {
                    callback.onError(new PrintJobFailedException(PRINTER_SERVICE_NOT_READY_ERROR));
                }
                return;
            }

            try {
                printerService.DisconnectCurrentPort(new TaskCallback() {
                    @Override
                    public void OnSucceed() {
                        logMessage("Disconnect ok");

                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void OnFailed() {
                        logMessage(DISCONNECT_FAILED_ERROR);

                        if (callback != null) {
                            callback.onError(new Exception(DISCONNECT_FAILED_ERROR));
                        }
                    }
                });
            } catch (Exception e) {
                LogManager.log(e, DISCONNECT_FAILED_ERROR);

                if (callback != null) {
                    callback.onError(e);
                }
            }
        }
    }

    private static class PrinterSocketClient extends SocketClient {
        private static PrinterSocketClient sInstance;

        private Thread mSearchThread;

        private static synchronized PrinterSocketClient getInstance() {
            if (sInstance == null) {
                sInstance = new PrinterSocketClient();
            }
            return sInstance;
        }

        private void searchForNetworkPrinters(final Callback searchCallback) {
            if (mSearchThread != null) {
                return;
            }

            mSearchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<String> printerAddressesFound = searchForAllAvailableServers();

                    mSearchThread = null;

                    if (Thread.currentThread().isInterrupted()) {
                        searchCallback.onError(new InterruptedException());
                    } else {
                        getMainQueueHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                searchCallback.onSuccess(printerAddressesFound);
                            }
                        });
                    }
                }
            });

            mSearchThread.start();
        }

        public void cancelSearch() {
            Thread searchThread = mSearchThread;
            if (searchThread != null) {
                searchThread.interrupt();
            }
            stopSearchForAllAvailableServers();
        }

        @Override
        protected int getPort() {
            return 9100;
        }

        @Override
        public String getServerAddress() {
            return null;
        }
    }
}
