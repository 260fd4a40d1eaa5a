/*
 * Connects the app's generic Printer abstraction to the Epson ePOS2 SDK, covering discovery, model
 * detection and print jobs. Discovery turns each found DeviceInfo into an EpsonPrinter, whose
 * model is inferred from its name first and its device type second. The model fixes the printable
 * width, the impact and label traits and the spec id used to build one shared SDK printer object
 * in onPrinterReady. Each EpsonPrintJob adds its commands to that shared object, then connects,
 * begins a transaction and sends. Completion arrives in onPtrReceive, and closePort ends the
 * transaction, disconnects on a background thread and reports success or failure from the status
 * code.
 */
package com.velmeren.Devices.Epson;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.FilterOption;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.velmeren.Devices.PrintJob;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.PrinterDiscoveryHandler;
import com.velmeren.Devices.ReceiptBuilder;
import com.velmeren.Devices.ReceiptLineInfo;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.List;

public class EpsonPrinter extends Printer {
    private static final int EPSON_VID = 0x4b8;
    /**
     * Prefix of the fallback device id built by createDefaultDeviceId, for example "TM:LAN:12" for
     * a TM-T88 on LAN.
     */
    private static final String DEFAULT_EPSON_PRINTER_ID = "TM";
    private static final String DEFAULT_EPSON_PRINTER_NAME = "Epson TM Series";

    /**
     * Shared by every print job of this printer and only read or written through the synchronized
     * accessors. It stays null until onPrinterReady succeeds, and isConnected reports false while
     * it is null.
     */
    private com.epson.epos2.printer.Printer mEpsonPrinter = null;
    /**
     * Kept when neither the discovered name nor the device type matches a known model.
     */
    private EpsonPrinterModel mEpsonPrinterModel = EpsonPrinterModel.TM_T88;

    /**
     * modelId is matched against DeviceInfo.getDeviceType() in fromId, and specId is what
     * onPrinterReady passes to the SDK Printer constructor. TM_L90 is the only entry whose spec id
     * differs from its model id.
     */
    enum EpsonPrinterModel {
        UNKNOWN(-1),
        TM_M10(0, 420),
        TM_M30(1),
        TM_P20(2),
        TM_P60(3),
        TM_P60II(4),
        TM_P80(5),
        TM_T20(6),
        TM_T60(7),
        TM_T70(8),
        TM_T81(9),
        TM_T82(10),
        TM_T83(11),
        TM_T88(12, 512),
        TM_T90(13),
        TM_T90KP(14),
        TM_U220(15),
        TM_U330(16),
        TM_L90(17, 12, 560),
        TM_H6000(18),
        TM_T83III(19),
        TM_T100(20);

        private int mModelId;
        private int mSpecId;
        private int mPrintableWidth;

        /**
         * Defaults: spec id equals model id and width is 576, so TM_M30 becomes (1, 1, 576).
         */
        EpsonPrinterModel(int modelId) {
            this(modelId, modelId, 576);
        }

        /**
         * Keeps spec id equal to model id, so TM_T88 becomes (12, 12, 512).
         */
        EpsonPrinterModel(int modelId, int printableWidth) {
            this(modelId, modelId, printableWidth);
        }

        EpsonPrinterModel(int modelId, int specId, int printableWidth) {
            this.mModelId = modelId;
            this.mSpecId = specId;
            this.mPrintableWidth = printableWidth;
        }

        public int getModelId() { return this.mModelId; }
        public int getModelSpecId() {
            return this.mSpecId;
        }
        public int getPrintableWidth() {
            return mPrintableWidth;
        }

        /**
         * TM_T88 gives "TM-T88"; UNKNOWN has no prefix and stays "UNKNOWN".
         */
        public String getModelName() {
            return this.name().replace("TM_", "TM-");
        }

        public String getPureModelName() {
            return this.name().replace("TM_", "");
        }

        /**
         * Among the declared models only TM-U220 and TM-U330 contain "-U".
         */
        public boolean isImpactModel() {
            return getModelName().contains("-U");
        }

        /**
         * Matches TM-L90 through "-L" and the four TM-P models through "-P".
         */
        public boolean isLabelModel() {
            return getModelName().contains("-L") || getModelName().contains("-P");
        }

        @Override
        public String toString() {
            // Example: TM_T88 prints as "12 (TM_T88)".
            return String.format("%s (%s)", getModelId(), name());
        }

        /**
         * Linear scan in declaration order; an id with no entry, and -1 itself, both give UNKNOWN.
         */
        public static EpsonPrinterModel fromId(int modelId) {
            for (EpsonPrinterModel model: values()) {
                if (model.getModelId() == modelId) {
                    return model;
                }
            }
            return UNKNOWN;
        }

        /**
         * Matching is by substring of the upper-cased name against each model's name without its
         * "TM_" prefix. The longest matching name wins, and among equally long matches the first
         * entry in declaration order. Empty or null input gives UNKNOWN.
         */
        public static EpsonPrinterModel fromName(String modelName) {
            EpsonPrinterModel result = UNKNOWN;
            if (!TextUtils.isEmpty(modelName)) {
                modelName = modelName.toUpperCase();
                for (EpsonPrinterModel model: values()) {
                    // Example: "tm-t83iii" becomes "TM-T83III", which contains both "T83" and
                    // "T83III"; the six-character T83III replaces TM_T83.
                    if (modelName.contains(model.getPureModelName())
                            && (result == UNKNOWN || model.getPureModelName().length() > result.getPureModelName().length())) {
                        result = model;
                    }
                }
            }
            return result;
        }
    }

    /**
     * Builds a printer from one discovered device; the device's target becomes the address that
     * print jobs connect to.
     */
    private EpsonPrinter(Context context, DeviceInfo printerPort) {
        super(context, DEFAULT_EPSON_PRINTER_ID, DEFAULT_EPSON_PRINTER_NAME);

        // super.setName bypasses the override below, so no model-based id reset or property
        // restore happens here; the id is set once, at the end.
        super.setName(printerPort.getDeviceName());
        this.setAddress(printerPort.getTarget());
        if (this.getInterfaceType() == InterfaceType.LAN) {
            setDisplayAddress(printerPort.getIpAddress());
        }
        // modelId is only used in the log line below, to compare the chosen model with the one the
        // device type alone would give.
        int modelId = printerPort.getDeviceType();
        EpsonPrinterModel modelFromId = EpsonPrinterModel.fromId(modelId);
        EpsonPrinterModel modelFromName = EpsonPrinterModel.fromName(this.getName());
        // A name match takes precedence over the device type. When only the device type matches,
        // the name is replaced by the model name, for example "TM-T88".
        if (modelFromName != EpsonPrinterModel.UNKNOWN) {
            mEpsonPrinterModel = modelFromName;
            modelId = mEpsonPrinterModel.getModelId();
        } else if (modelFromId != EpsonPrinterModel.UNKNOWN) {
            mEpsonPrinterModel = modelFromId;
            modelId = mEpsonPrinterModel.getModelId();
            super.setName(modelFromId.getModelName());
        }

        // Prefers the MAC address, then the Bluetooth address, then a default id built from
        // interface type and model.
        String deviceId = TextUtils.isEmpty(printerPort.getMacAddress()) ? printerPort.getBdAddress() : printerPort.getMacAddress();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = createDefaultDeviceId();
        }

        this.setPrinterId(getExtendedDeviceId(deviceId));
        LogManager.log("Creating Epson printer instance: %s, model: %s (%s)",
                this.getName(),
                mEpsonPrinterModel,
                EpsonPrinterModel.fromId(modelId));
    }

    private String createDefaultDeviceId() {
        // Example: a USB TM-M30 gives "TM:USB:1".
        return DEFAULT_EPSON_PRINTER_ID + ":" + this.getInterfaceType().name() + ":" + mEpsonPrinterModel.getModelId();
    }

    @Override
    protected Integer getDefaultPrintableWidth() {
        // Known models report their own width (512 for TM-T88, 420 for TM-M10); otherwise the base
        // class default applies.
        EpsonPrinterModel model =mEpsonPrinterModel;
        if (model != null && !model.equals(EpsonPrinterModel.UNKNOWN)) {
            return mEpsonPrinterModel.getPrintableWidth();
        }
        return super.getDefaultPrintableWidth();
    }

    @Override
    public void setName(String name) {
        super.setName(name);

        // If we now know the printer model, make sure a correct id is used (including model ID)
        if (!TextUtils.isEmpty(name) && name.contains("TM-")) {
            EpsonPrinterModel model = EpsonPrinterModel.fromName(name);
            if (model != EpsonPrinterModel.UNKNOWN) {
                mEpsonPrinterModel = model;
                this.setPrinterId(getExtendedDeviceId(createDefaultDeviceId()));
                this.restoreSavedProperties();
                logMessage(String.format("Device model set to: %s", model));
            }
        }
    }

    @Override
    protected boolean restoreSavedProperties() {
        // Fallback chain: the printer's own id, then the extended form of the fixed id "TM:USB:1",
        // then the extended form of an empty id. The first restore that succeeds returns true.
        if (!super.restoreSavedProperties()) {
            if (this.restoreSavedProperties(getExtendedDeviceId(DEFAULT_EPSON_PRINTER_ID + ":USB:1"))) {
                return true;
            }
            return this.restoreSavedProperties(getExtendedDeviceId(""));
        }
        return true;
    }

    /**
     * Synchronized on this EpsonPrinter, so job threads and the SDK callback see the latest object
     * set by onPrinterReady.
     */
    private synchronized com.epson.epos2.printer.Printer getEpsonPrinter() {
        return mEpsonPrinter;
    }

    private synchronized void setEpsonPrinter(com.epson.epos2.printer.Printer epsonPrinter) {
        mEpsonPrinter = epsonPrinter;
    }

    @Override
    protected Integer getVendorId() {
        return EPSON_VID;
    }

    @Override
    protected synchronized void onPrinterReady() {
        //Create Printer object
        try {
            setEpsonPrinter(new com.epson.epos2.printer.Printer(
                    mEpsonPrinterModel.getModelSpecId(),
                    com.epson.epos2.printer.Printer.MODEL_ANK,
                    getContext()));
            super.onPrinterReady();
        } catch (Exception e) {
            logError(e, "Initialization failed");
            DeviceManager.recordException("Epson Printer Init Failed");
            DeviceManager.recordAnalyticsEvent(String.format("printer_init_failed_%s", getBrandName().toLowerCase()));
        }
    }

    @Override
    public boolean isConnected() {
        return super.isConnected() && this.getEpsonPrinter() != null;
    }

    @Override
    public Boolean isImpactPrinter() {
        return this.mEpsonPrinterModel != null && this.mEpsonPrinterModel.isImpactModel();
    }

    @Override
    public Boolean isLabelPrinter() {
        return this.mEpsonPrinterModel != null && this.mEpsonPrinterModel.isLabelModel();
    }

    @Override
    public boolean isLineModeSupported() {
        // Impact printers always use line mode. Other printers use it only with the Default
        // kitchen layout, and label printers never do.
        return this.isImpactPrinter() || (this.getKitchenReceiptLayoutOption() == KitchenReceiptLayoutOption.Default && !isLabelPrinter());
    }

    // USB targets must carry the "USB:" prefix
    private String getPortAddress() {
        String address = super.getAddress();
        // The check is case-insensitive, so "usb:..." is left unchanged, while a bare USB address
        // "X" becomes "USB:X".
        return getInterfaceType() == InterfaceType.USB && !address.toUpperCase().startsWith("USB:")
                ? "USB:" + address : address;
    }

    @Override
    protected PrintJob createPrintJob(PrintJob.Type type, Bitmap bitmap, ReceiptBuilder receiptBuilder, boolean separatePrintJob) {
        return new EpsonPrintJob(this, type, bitmap, receiptBuilder, separatePrintJob);
    }

    /**
     * Print job that fills the outer printer's shared SDK object and listens for its send result.
     * Completion is signalled from closePort through onPrintJobSuccess or onPrintJobError.
     */
    public class EpsonPrintJob extends PrintJob implements ReceiveListener {

        EpsonPrintJob(Printer printer, Type type, Bitmap bitmap, ReceiptBuilder receiptBuilder, boolean separatePrintJob) {
            super(printer, type, bitmap, receiptBuilder, separatePrintJob);
        }

        /**
         * Step order: connect (failure aborts with an exception and the port is never marked
         * open), begin a transaction (failure only logged), register this job as listener, then
         * send. The listener must be set before sendData so onPtrReceive reaches this job. If
         * sendData throws, the port is closed at once with the SDK's error status, which is
         * reported as the job's error.
         */
        private void sendCommandsToPrinter(com.epson.epos2.printer.Printer epsonPrinter) throws Exception {
            //Connection
            try {
                epsonPrinter.connect(EpsonPrinter.this.getPortAddress(), com.epson.epos2.printer.Printer.PARAM_DEFAULT);
            } catch (Epos2Exception e) {
                throw new EpsonPrintJobFailedException("Connect failed", e);
            }

            setPortOpen(true);

            try {
                epsonPrinter.beginTransaction();
            } catch (Epos2Exception e) {
                LogManager.log(new EpsonPrintJobFailedException(e));
            }

            try {
                epsonPrinter.setReceiveEventListener(this);

                // Label printers get a fixed 60000 timeout; all others use the SDK default.
                int timeout = EpsonPrinter.this.isLabelPrinter() ? 60000 : com.epson.epos2.printer.Printer.PARAM_DEFAULT;
                epsonPrinter.sendData(timeout);
            } catch (Epos2Exception e) {
                closePort(epsonPrinter, e.getErrorStatus());
            }
        }

        @Override
        protected void sendToPrinter(Bitmap bitmap, boolean shouldPulseDrawer) throws Exception {
            com.epson.epos2.printer.Printer epsonPrinter = EpsonPrinter.this.getEpsonPrinter();

            // The pulse is buffered before the image so it comes first in the command buffer; a
            // failure here is only logged and printing continues.
            if (shouldPulseDrawer) {
                try {
                    addDrawerCommand(epsonPrinter);
                } catch (Exception e) {
                    LogManager.log(e);
                }
            }

            // Adds the whole bitmap from its top-left corner with SDK defaults for the remaining
            // settings, then a feed-and-cut.
            epsonPrinter.addImage(bitmap, 0, 0,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    com.epson.epos2.printer.Printer.PARAM_DEFAULT,
                    com.epson.epos2.printer.Printer.PARAM_DEFAULT,
                    com.epson.epos2.printer.Printer.PARAM_DEFAULT,
                    com.epson.epos2.printer.Printer.PARAM_DEFAULT,
                    com.epson.epos2.printer.Printer.PARAM_DEFAULT);

            epsonPrinter.addCut(com.epson.epos2.printer.Printer.CUT_FEED);
            sendCommandsToPrinter(epsonPrinter);
        }

        @Override
        protected void sendToPrinter(ReceiptBuilder receiptBuilder, boolean shouldPulseDrawer) throws Exception {
            com.epson.epos2.printer.Printer epsonPrinter = EpsonPrinter.this.getEpsonPrinter();

            if (shouldPulseDrawer) {
                try {
                    addDrawerCommand(epsonPrinter);
                } catch (Exception e) {
                    LogManager.log(e);
                }
            }

            // With no builder, or when it produces no lines, nothing is sent and no connection is
            // opened.
            if (receiptBuilder == null) {
                return;
            }

            ArrayList<ReceiptLineInfo> receiptData = receiptBuilder.buildReceipt(getPrinter());
            if (receiptData.isEmpty()) {
                return;
            }

            // Consecutive lines with the same size, color and alignment are collected into one
            // addText call. A style change first flushes the pending text under the old style,
            // then emits the new style commands. The style fields start as null, so the first line
            // always emits them.
            StringBuilder textBuilder = new StringBuilder();

            ReceiptLineInfo.FontSize fontSize = null;
            ReceiptLineInfo.FontColor fontColor = null;
            ReceiptLineInfo.FontAlignment fontAlignment = null;

            for (ReceiptLineInfo lineInfo: receiptData) {
                boolean fontChanged = fontSize != lineInfo.getFontSize()
                        || fontColor != lineInfo.getFontColor()
                        || fontAlignment != lineInfo.getFontAlignment();

                if (fontChanged && !TextUtils.isEmpty(textBuilder.toString())) {
                    epsonPrinter.addText(textBuilder.toString());
                    textBuilder.delete(0, textBuilder.length());
                }

                if (fontChanged) {
                    fontSize = lineInfo.getFontSize();
                    fontColor = lineInfo.getFontColor();
                    fontAlignment = lineInfo.getFontAlignment();

                    epsonPrinter.addTextSize(fontSize.getFontWidth(), fontSize.getFontHeight());
                    // The first three style flags are off; the color parameter is the FontColor
                    // ordinal plus one, and the alignment is the FontAlignment ordinal.
                    epsonPrinter.addTextStyle(com.epson.epos2.printer.Printer.FALSE, com.epson.epos2.printer.Printer.FALSE, com.epson.epos2.printer.Printer.FALSE, fontColor.ordinal() + 1);
                    epsonPrinter.addTextAlign(fontAlignment.ordinal());
                }

                switch (lineInfo.getType()) {
                    case TEXT:
                        textBuilder.append(lineInfo.getText()).append("\n");
                        break;
                    case SEPARATOR:
                        if (EpsonPrinter.this.isImpactPrinter()) {
                            textBuilder.append("---------------------------------")
                                    .append("\n");
                        } else {
                            // Width-derived column count, for example 576 gives ceil(48.0) = 48
                            // and passes 40, while 512 gives ceil(42.67) = 43 and passes 35.
                            // Impact printers use a fixed 33 dashes instead.
                            int columnsCount = (int) Math.ceil(EpsonPrinter.this.getPrintableWidth() / 12.0);
                            textBuilder
                                    .append(TransactionReceiptData.maskedString("-", "-", 1, columnsCount - 8))
                                    .append("\n");
                        }
                        break;
                    case LINE_FEED:
                        // Feeds and cuts go straight into the SDK buffer, while text waits in
                        // textBuilder until the next style change or the final flush.
                        epsonPrinter.addFeedLine(1);
                        break;
                    case LINE_CUT:
                        epsonPrinter.addCut(com.epson.epos2.printer.Printer.CUT_FEED);
                        break;
                }
            }

            // Flushes text still pending after the last line.
            String data = textBuilder.toString();
            if (!TextUtils.isEmpty(data)) {
                epsonPrinter.addText(data);
                textBuilder.delete(0, textBuilder.length());
            }

            sendCommandsToPrinter(epsonPrinter);
        }

        @Override
        protected void pulseDrawer() throws Exception {
            // Sends only the drawer pulse, with no receipt content.
            com.epson.epos2.printer.Printer epsonPrinter = EpsonPrinter.this.getEpsonPrinter();
            addDrawerCommand(epsonPrinter);
            sendCommandsToPrinter(epsonPrinter);
        }

        private void addDrawerCommand(com.epson.epos2.printer.Printer epsonPrinter) throws Exception {
            // Drawer1 selects the 2-pin connector; any other option selects the 5-pin connector.
            int channelId = EpsonPrinter.this.getCashDrawerOption() == CashDrawerOption.Drawer1 ?
                    com.epson.epos2.printer.Printer.DRAWER_2PIN : com.epson.epos2.printer.Printer.DRAWER_5PIN;

            epsonPrinter.addPulse(channelId, 0);
        }

        /**
         * A null status closes without reporting a result, which is used by the no-argument
         * closePort and by callbacks from a replaced printer object. Status 0 reports success, and
         * any other value reports an error carrying that code. The listener is removed and the
         * command buffer cleared, so the next job starts with an empty buffer. Disconnect and the
         * result callback then run on a new thread.
         */
        private synchronized void closePort(final com.epson.epos2.printer.Printer epsonPrinter, final Integer printJobStatusCode) {
            logMessage(printJobStatusCode != null ? "Close port" : "Close port and dispose");

            setPortOpen(false);

            if (epsonPrinter == null) {
                this.onPrintJobError(new EpsonPrintJobFailedException("Failed to close port. Printer reference is null!"));
                return;
            }

            try {
                epsonPrinter.setReceiveEventListener(null);
                epsonPrinter.clearCommandBuffer();
            } catch (Exception e) {
                LogManager.log(e);
            }

            try {
                epsonPrinter.endTransaction();
            } catch (Epos2Exception e) {
                LogManager.log(new EpsonPrintJobFailedException(e));
            }

            Thread dispose = new Thread(new Runnable() {
                @Override
                public synchronized void run() {
                    try {
                        epsonPrinter.disconnect();
                    } catch (Epos2Exception e) {
                        LogManager.log(new EpsonPrintJobFailedException(e));
                    }

                    if (printJobStatusCode != null) {
                        if (printJobStatusCode == 0) {
                            EpsonPrintJob.this.onPrintJobSuccess();
                        } else {
                            EpsonPrintJob.this.onPrintJobError(new EpsonPrintJobFailedException("Print operation failed", printJobStatusCode));
                        }
                    }
                }
            });
            dispose.start();
        }

        @Override
        protected synchronized void closePort() {
            closePort(EpsonPrinter.this.getEpsonPrinter(), null);
        }

        @Override
        public void onPtrReceive(com.epson.epos2.printer.Printer epsonPrinter, int errorCode, PrinterStatusInfo printerStatusInfo, String s) {
            // A callback from an SDK object other than the current shared one is closed without
            // reporting a result for this job.
            closePort(epsonPrinter, epsonPrinter.equals(EpsonPrinter.this.getEpsonPrinter()) ? errorCode : null);
        }
    }

    /**
     * Runs one SDK Discovery session. Each found device is passed on as it arrives. A 15-second
     * idle timer, restarted on every discovery, stops the session and reports that discovery
     * finished.
     */
    public static class EpsonDiscoveryHandler extends PrinterDiscoveryHandler {
        /**
         * Prevents a second Discovery.start while one session is running, and makes repeated stops
         * no-ops.
         */
        private volatile boolean mIsDiscoveryInProgress = false;
        /**
         * Created with the no-argument Handler constructor, so it binds to the Looper of the
         * thread that builds this handler, where the timeout then runs.
         */
        private Handler mTimeoutHandler = new Handler();
        private Runnable mTimeoutRunnable = new Runnable() {
            @Override
            public synchronized void run() {
                stopDiscovery();
                onDiscoveryFinished();
            }
        };

        EpsonDiscoveryHandler(Context context, DiscoveryListener discoveryListener) {
            super(context, discoveryListener);
        }

        private synchronized void restartTimeoutTimer() {
            // Removing before posting keeps at most one timeout pending. None is posted once
            // discovery has stopped or been cancelled.
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            if (mIsDiscoveryInProgress && !isCancelled()) {
                mTimeoutHandler.postDelayed(mTimeoutRunnable, 15 * 1000);
            }
        }

        @Override
        public synchronized void startDiscovery() {
            // The base class is notified even when a session is already running.
            super.startDiscovery();

            if (mIsDiscoveryInProgress) {
                return;
            }

            try {
                FilterOption portFilter = new FilterOption();
                portFilter.setDeviceType(Discovery.TYPE_PRINTER);
                portFilter.setEpsonFilter(Discovery.FILTER_NAME);
                Discovery.start(this.getContext(), portFilter, new com.epson.epos2.discovery.DiscoveryListener() {
                    @Override
                    public void onDiscovery(DeviceInfo deviceInfo) {
                        List<DeviceInfo> devices = new ArrayList<>();
                        devices.add(deviceInfo);
                        EpsonDiscoveryHandler.this.onPortsDiscovered(devices);
                        EpsonDiscoveryHandler.this.restartTimeoutTimer();
                    }
                });
                mIsDiscoveryInProgress = true;
                restartTimeoutTimer();
            } catch (Exception | Error e) {
                LogManager.log(e);
                mTimeoutRunnable.run();
            }
        }

        @Override
        public synchronized void cancelDiscovery() {
            super.cancelDiscovery();
            this.stopDiscovery();
        }

        private void stopDiscovery() {
            // The flag is cleared before stopping, so a timeout firing during a cancel does
            // nothing further.
            if (!mIsDiscoveryInProgress) {
                return;
            }

            mIsDiscoveryInProgress = false;
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);

            // Discovery.stop is retried immediately while the SDK reports ERR_PROCESSING; any
            // other failure ends the loop silently.
            while (true) {
                try {
                    Discovery.stop();
                } catch (Exception | Error e) {
                    if (e instanceof Epos2Exception) {
                        Epos2Exception epsonException = ((Epos2Exception) e);
                        if (epsonException.getErrorStatus() == Epos2Exception.ERR_PROCESSING) {
                            LogManager.log(epsonException);
                            continue;
                        }
                    }
                }
                break;
            }
        }

        private void onPortsDiscovered(List<DeviceInfo> discoveredDevices) {
            ArrayList<Printer> printers = new ArrayList<>();
            for (DeviceInfo printerPort: discoveredDevices) {
                // Devices without a target are skipped because the target becomes the printer's
                // connection address. An empty list is still passed on.
                if (TextUtils.isEmpty(printerPort.getTarget())) {
                    continue;
                }

                printers.add(new EpsonPrinter(this.getContext(), printerPort));
            }

            onPrintersDiscovered(printers);
        }
    }

    public class EpsonPrintJobFailedException extends Printer.PrintJobFailedException {

        EpsonPrintJobFailedException(String logMessage) {
            super(logMessage);
        }

        EpsonPrintJobFailedException(String logMessage, int errorCode) {
            super(logMessage, errorCode);
        }

        /**
         * Keeps only the SDK error status as the failure code.
         */
        EpsonPrintJobFailedException(String logMessage, Epos2Exception epsonException) {
            this(logMessage, epsonException.getErrorStatus());
        }

        EpsonPrintJobFailedException(Epos2Exception e) {
            this("Epson printer error", e);
        }
    }

    /**
     * Entry point for discovery; each call returns a new, independent handler.
     */
    public static PrinterDiscoveryHandler getDiscoveryHandler(Context context, PrinterDiscoveryHandler.DiscoveryListener discoveryListener) {
        return new EpsonDiscoveryHandler(context, discoveryListener);
    }
}
