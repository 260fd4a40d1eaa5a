/*
 * Runs one receipt, image or cash-drawer pulse job and turns its completion, which may be reported
 * from another thread, into a Boolean result. call() holds the lock of a shared synchronizer while
 * execute() dispatches by type to overridable send and pulse methods. It then waits on that lock
 * until onPrintJobSuccess or onPrintJobError clears the processing flag and notifies. Failed jobs
 * other than drawer pulses are retried by calling call() again, and interruptions go through
 * onPrintJobInterruption so the callback and port cleanup run once. The printer is held weakly, so
 * logging copes with it having been collected.
 */
package com.velmeren.Devices;

import android.graphics.Bitmap;

import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public abstract class PrintJob implements Callable<Boolean> {
    private final static int PRINT_JOB_SUCCESS_DELAY = 500;
    private final static int PRINT_JOB_ERROR_DELAY = 1000;
    /**
     * Counts retries, not attempts, so a job can run up to four times in total.
     */
    private final static int MAX_PRINT_JOB_RETRY_COUNT = 3;

    /**
     * No-op defaults let a listener override only the events it needs; start runs on the thread
     * calling call(), finish and failure on the thread that reports completion.
     */
    public static class PrintJobCallback {
        public void onPrintJobStartedExecuting(PrintJob printJob) {}
        public void onPrintJobFinished(PrintJob printJob) {}
        public void onPrintJobInterrupted(PrintJob printJob) {}
        public void onPrintJobFailed(PrintJob printJob, Exception exception) {}
    }

    public enum Type { DrawerPulse, Image, Receipt }

    /**
     * Monitor that call() waits on; isProcessing stays true from the start of an attempt until a
     * completion path clears it and calls notify().
     */
    protected class PrintJobSynchronizer {
        boolean isProcessing;
    }

    private final PrintJobSynchronizer mPrintJobSynchronizer = new PrintJobSynchronizer();
    private Type mType;
    private PrintJobCallback mPrintJobCallback;
    private boolean mIsSuccessful = true;
    private boolean mIsInterrupted = false;
    private boolean mPortOpen;
    /**
     * Never reset, so the retry limit covers the whole life of this job.
     */
    private int mRetryCount = 0;

    private WeakReference<Printer> mPrinterRef;
    private Bitmap mImageData;
    private ReceiptBuilder mReceiptBuilder;
    private boolean mOpenDrawer;

    public PrintJob(Printer printer,
            Type type,
            Bitmap image,
            ReceiptBuilder receiptBuilder,
            boolean openDrawer) {
        mType = type;
        // printer must be non-null here even though it is only weakly held afterwards.
        int printableWidth = printer.getPrintableWidth();
        // Example: with a printable width of 576, a 640-pixel-wide image is passed to resizeBitmap
        // with 576, while a 500-pixel one is kept as is.
        if (image != null && image.getWidth() > printableWidth) {
            image = ReceiptPrinting.resizeBitmap(image, printableWidth);
        }
        mImageData = image;
        mReceiptBuilder = receiptBuilder;
        mOpenDrawer = openDrawer;
        mPrinterRef = new WeakReference<>(printer);
    }

    public void setPrintJobCallback(PrintJobCallback printJobCallback) {
        mPrintJobCallback = printJobCallback;
    }

    public Printer getPrinter() {
        return mPrinterRef != null ? mPrinterRef.get() : null;
    }

    protected synchronized boolean isPortOpen() {
        return mPortOpen;
    }

    protected synchronized void setPortOpen(boolean isPortOpen) {
        mPortOpen = isPortOpen;
    }

    private synchronized boolean isInterrupted() {
        return mIsInterrupted;
    }

    private synchronized void setInterrupted(boolean isInterrupted) {
        mIsInterrupted = isInterrupted;
    }

    @Override
    public Boolean call() throws Exception {
        if (mPrintJobCallback != null) {
            mPrintJobCallback.onPrintJobStartedExecuting(this);
        }

        logMessage("Print job started executing");

        // Set before execute() so that a completion reported synchronously inside execute() clears
        // it and the wait loop below is skipped.
        mPrintJobSynchronizer.isProcessing = true;

        InterruptedException interruption = null;
        // execute() runs while holding this lock, so a completion from another thread blocks until
        // wait() releases it; the flag therefore cannot be cleared and notified before this thread
        // is waiting.
        synchronized (mPrintJobSynchronizer) {
            execute();
            while (mPrintJobSynchronizer.isProcessing) {
                try {
                    mPrintJobSynchronizer.wait();
                } catch (InterruptedException e) {
                    // Also reached at once when execute() caught an InterruptedException, because
                    // onPrintJobInterruption re-sets the interrupt flag and wait() then throws.
                    interruption = e;
                    break;
                }
            }

            // Drawer pulses and interrupted jobs are never retried. The retry recurses into call()
            // and returns the retry's own result.
            if (interruption == null && !mIsInterrupted && !mIsSuccessful && mType != Type.DrawerPulse && mRetryCount < MAX_PRINT_JOB_RETRY_COUNT) {
                logMessage("Retrying same print job");
                // Example: four failed attempts raise this to 3, and the fourth call returns false
                // without retrying.
                mRetryCount++;
                return call();
            }
        }

        // An interrupted wait returns false and skips the bitmap release below.
        if (interruption != null) {
            onPrintJobInterruption(interruption);
            return false;
        }

        //Release the bitmap memory once the job is done.
        try {
            // Only when Settings reports production; no retry follows this point, so the image is
            // no longer needed.
            if (mImageData != null && Settings.isProduction()) {
                mImageData.recycle();
                mImageData = null;
            }
        } catch (Exception ignore) {}

        return mIsSuccessful;
    }

    /**
     * Logging, the callback and port closing happen only on the first interruption; later calls
     * just keep the flag set.
     */
    protected synchronized void onPrintJobInterruption(Exception exception) {
        if (!isInterrupted()) {
            LogManager.log(exception);

            //Call this first, since we may want to print only a partial receipt.
            if (mPrintJobCallback != null) {
                mPrintJobCallback.onPrintJobInterrupted(this);
            }

            if (isPortOpen()) {
                //Also, clean up the port if the thread was interrupted without a callback
                closePort();
            }
        }

        setInterrupted(true);

        // Catching InterruptedException clears the thread's interrupt status, so it is restored
        // here and call()'s wait() then throws.
        Thread.currentThread().interrupt();
    }

    protected synchronized void onPrintJobSuccess() {
        notifyOfPrintJobCompletion(null, PRINT_JOB_SUCCESS_DELAY);
    }

    protected synchronized void onPrintJobError(Exception e) {
        notifyOfPrintJobCompletion(e, PRINT_JOB_ERROR_DELAY);
    }

    private void notifyOfPrintJobCompletion(Exception exception, int delay) {
        // Completions after an interruption neither fire callbacks nor change the result.
        if (isInterrupted()) {
            logMessage("Ignoring callback, print job was interrupted");
            return;
        }

        // Only a failure closes the port here; after success the port is left as it is.
        if (exception != null && isPortOpen()) {
            //Clean up the port if it's open.
            closePort();
        }

        // The sleep runs on the reporting thread before the lock is taken, so call() stays blocked
        // for it: 500 ms after success, 1000 ms after an error.
        try {
            //Let the printer breathe between print jobs.
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            onPrintJobInterruption(e);
            synchronized (mPrintJobSynchronizer) {
                // Counts as a failure, but call() will not retry because the interruption flag is
                // now set.
                mIsSuccessful = false;
                mPrintJobSynchronizer.isProcessing = false;
                mPrintJobSynchronizer.notify();
            }
            return;
        }

        // Callbacks run under the synchronizer lock, before the waiting call() thread can resume.
        synchronized (mPrintJobSynchronizer) {
            if (mPrintJobCallback != null) {
                if (exception == null) {
                    logMessage("Print job finished");
                    mPrintJobCallback.onPrintJobFinished(this);
                } else {
                    logMessage("Print job failed!");
                    LogManager.log(exception);
                    mPrintJobCallback.onPrintJobFailed(this, exception);
                }
            }

            // Set on every attempt, so a retry's outcome replaces the previous one.
            mIsSuccessful = (exception == null);
            mPrintJobSynchronizer.isProcessing = false;
            mPrintJobSynchronizer.notify();
        }
    }

    protected void execute() {
        try {
            switch (mType) {
                case Receipt:
                    // Receipts never request a drawer pulse on this path.
                    sendToPrinter(mReceiptBuilder, false);
                    break;
                case Image:
                    sendToPrinter(mImageData, mOpenDrawer);
                    break;
                case DrawerPulse:
                    // A pulse job built with openDrawer false fails through onPrintJobError and,
                    // being a drawer pulse, is not retried.
                    if (!mOpenDrawer) {
                        throw new PrintJobFailedException("Invalid print job!");
                    }
                    pulseDrawer();
                    break;
            }
        } catch (InterruptedException e) {
            onPrintJobInterruption(e);
        } catch (Exception e) {
            onPrintJobError(e);
        }
    }

    /**
     * Does nothing here; called when the port is marked open and an error or interruption ends the
     * job.
     */
    protected synchronized void closePort() {}

    /**
     * These defaults report success at once; an override must end in onPrintJobSuccess or
     * onPrintJobError, or call() keeps waiting.
     */
    protected void sendToPrinter(ReceiptBuilder receiptBuilder, boolean openDrawer) throws Exception {
        onPrintJobSuccess();
    }

    protected void sendToPrinter(Bitmap bitmap, boolean openDrawer) throws Exception {
        onPrintJobSuccess();
    }

    protected void pulseDrawer() throws Exception {
        onPrintJobSuccess();
    }

    /**
     * Adds the printer's class and address only while the weak reference still resolves.
     */
    protected void logMessage(String message) {
        Printer printer = getPrinter();

        LogManager.log(
            printer != null
                ? String.format("%s for %s@%s > %s", toString(), printer.getClass().getSimpleName(), printer.getAddress(), message)
                : String.format("%s > %s", toString(), message)
        );
    }

    @Override
    public String toString() {
        // mType must be non-null here and in execute(), which switches on it.
        return String.format("%s:%s", LogManager.getSimpleDescription(this), mType.name());
    }

    public class PrintJobFailedException extends Exception {
        public PrintJobFailedException(String errorMessage) {
            super(errorMessage);
        }
        /**
         * Example: ("Paper out", 7) gives the message "Paper out, error code: 7".
         */
        public PrintJobFailedException(String errorMessage, int nativeReturnCode) {
            this(String.format("%s, error code: %s", errorMessage, nativeReturnCode));
        }
    }}
