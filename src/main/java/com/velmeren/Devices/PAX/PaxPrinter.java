/*
 * Printer backed by the terminal's built-in POSLink printer and cash drawer. The constructor is
 * private, so instances come only from the discovery handler, which makes one on smart POS
 * terminals and none elsewhere. A print job can open the drawer first, prints the bitmap, then
 * prints a run of newlines. It reports success only after both prints succeed, and it reports an
 * error from either one.
 */
package com.velmeren.Devices.PAX;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.velmeren.Devices.PrintJob;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.PrinterDiscoveryHandler;
import com.velmeren.Devices.ReceiptBuilder;
import com.velmeren.Helpers.ICDevice;
import com.pax.poslink.peripheries.POSLinkCashDrawer;
import com.pax.poslink.peripheries.POSLinkPrinter;
import com.pax.poslink.peripheries.ProcessResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PaxPrinter extends Printer {

    /**
     * Fixed ID, since at most one built-in printer is reported.
     */
    public static final String DEFAULT_PRINTER_ID = "PAXA920";
    private static final String DEFAULT_PRINTER_NAME = "PAX Printer";

    private POSLinkPrinter mPOSLinkPrinter;
    private POSLinkCashDrawer mPOSLinkCashDrawer;

    /**
     * Private, so only code in this file, namely the discovery handler, can create one.
     */
    private PaxPrinter(Context context) {
        super(context, DEFAULT_PRINTER_ID, DEFAULT_PRINTER_NAME);

        // The POSLink printer and drawer are fetched once and used by every job of this printer.
        mPOSLinkPrinter = POSLinkPrinter.getInstance(context);
        mPOSLinkCashDrawer = POSLinkCashDrawer.getInstance(context);

        setLocation("Built-in");
    }

    @Override
    public void initialize() {
        // Saved properties are restored before onPrinterReady, so the printer is announced with
        // its stored settings.
        restoreSavedProperties();
        onPrinterReady();
    }

    @Override
    protected Integer getDefaultPrintableWidth() {
        // Recommended width for the current model, 404 when the model is not listed
        Integer paperWidth = POSLinkPrinter.RecommendWidth.MODEL_MAP_RECOMMEND_WIDTH.get(Build.MODEL);
        return paperWidth != null ? paperWidth : 404;
    }

    @Override
    public List<CashDrawerOption> getAvailableCashDrawerOptions() {
        // Only E-series terminals offer Drawer1; every other model offers None alone.
        if (ICDevice.isPaxESeriesTerminal()) {
            return Arrays.asList(CashDrawerOption.None, CashDrawerOption.Drawer1);
        } else {
            return Collections.singletonList(CashDrawerOption.None);
        }
    }

    @Override
    protected PrintJob createPrintJob(PrintJob.Type jobType, Bitmap bitmap, ReceiptBuilder receiptBuilder, boolean openDrawerBeforePrint) {
        // PaxPrintJob is an inner class, so each job uses this printer's POSLink printer and
        // drawer.
        return new PaxPrintJob(this, jobType, bitmap, receiptBuilder, openDrawerBeforePrint);
    }

    public static PrinterDiscoveryHandler getDiscoveryHandler(Context context, PrinterDiscoveryHandler.DiscoveryListener listener) {
        return new PaxPrinterDiscoveryHandler(context, listener);
    }

    public class PaxPrintJob extends PrintJob implements POSLinkPrinter.PrintListener {

        PaxPrintJob(Printer printer, Type jobType, Bitmap bitmap, ReceiptBuilder receiptBuilder, boolean openDrawerBeforePrint) {
            super(printer, jobType, bitmap, receiptBuilder, openDrawerBeforePrint);
        }

        @Override
        protected void sendToPrinter(Bitmap bitmap, boolean openDrawer) throws Exception {
            // The drawer is opened before printing starts, without waiting for any drawer result.
            if (openDrawer) {
                mPOSLinkCashDrawer.open();
            }
            // The callbacks are chained: the newline print starts only after the bitmap prints,
            // and only its success completes the job.
            mPOSLinkPrinter.print(bitmap, new POSLinkPrinter.PrintListener() {
                @Override
                public void onSuccess() {
                    // Newlines printed after the image feed blank lines before the job counts as
                    // done.
                    mPOSLinkPrinter.print("\n\n\n\n", 1, new POSLinkPrinter.PrintListener() {
                        @Override
                        public void onSuccess() {
                            PaxPrintJob.this.onSuccess();
                        }

                        @Override
                        public void onError(ProcessResult processResult) {
                            PaxPrintJob.this.onError(processResult);
                        }
                    });
                }

                @Override
                public void onError(ProcessResult processResult) {
                    PaxPrintJob.this.onError(processResult);
                }
            });
        }

        @Override
        protected void pulseDrawer() throws Exception {
            // Success is reported as soon as open() returns; an exception from open() goes to the
            // caller instead.
            mPOSLinkCashDrawer.open();
            onPrintJobSuccess();
        }

        @Override
        public void onSuccess() {
            onPrintJobSuccess();
        }

        @Override
        public void onError(ProcessResult processResult) {
            // The POSLink message and code are put into the exception text, for example "Message:
            // X; Code: Y".
            onPrintJobError(new Exception(String.format("PaxPrinter print job failed. Message: %s; Code: %s", processResult.getMessage(), processResult.getCode())));
        }
    }

    public static class PaxPrinterDiscoveryHandler extends PrinterDiscoveryHandler {

        PaxPrinterDiscoveryHandler(Context context, DiscoveryListener listener) {
            super(context, listener);
        }

        @Override
        public synchronized void startDiscovery() {
            // The base discovery start runs first, before any printer is reported.
            super.startDiscovery();

            // On other devices no printer is reported, but discovery still finishes below.
            if (ICDevice.isPaxSmartPosTerminal()) {
                PaxPrinter paxPrinter = new PaxPrinter(getContext());
                ArrayList<Printer> discoveredPrinters = new ArrayList<>();
                discoveredPrinters.add(paxPrinter);
                onPrintersDiscovered(discoveredPrinters);
            }

            // Called on every path, so listeners always see discovery end, whether or not a
            // printer was found.
            onDiscoveryFinished();
        }
    }
}
