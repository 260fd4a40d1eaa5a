/*
 * Wraps the terminal's hardware scanner, caching one instance per scanner type. open creates and
 * opens the hardware adapter and stores it; start reads one barcode on the shared background pool
 * and delivers it to the listener; close releases the adapter and clears it. The order is open,
 * then start, then close from onFinish, with the stored scanner as the state these three methods
 * share.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pax.poslink.device.ScannerHw;
import com.pax.poslink.device.ScannerManagerAdapter;
import com.pax.poslink.device.TaskExecutor;
import com.pax.poslink.entity.ScanResult;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * The class can be used to read barcodes with the scanner of the terminal.
 *
 * <b>How to use it ?</b></br>
 * <pre>
 *     <code>POSLinkScanner scanner = POSLinkScanner.getPOSLinkScanner(context, "REAR");
 *     if ("000000".equals(scanner.open().getCode())) scanner.start(listener);</code>
 * </pre>
 * The listener's onFinish is the place to call close().
 */
public class POSLinkScanner {
    /**
     * The single timeout value that start passes to every read.
     */
    private static final int READ_TIMEOUT = 60000;
    /**
     * Keyed by scanner type and guarded by the class lock taken in getPOSLinkScanner; entries are
     * never removed, so each type keeps one instance for the life of the process.
     */
    private static final Map<String, POSLinkScanner> instances = new HashMap<>();

    private final Context context;
    private final String scannerType;
    /**
     * Null until open succeeds and again after close; it is a plain field with no locking, and
     * start reads it once at call time.
     */
    private ScannerHw scanner;

    /**
     * Callback of {@link #start(ScannerListener)}.
     */
    public interface ScannerListener {
        void onRead(String content);

        void onFinish();
    }

    private POSLinkScanner(Context context, String scannerType) {
        this.context = context;
        this.scannerType = scannerType;
    }

    /**
     * Returns the instance of the given scanner type ("LASER", "REAR"), and if one does not exist
     * create a new instance.
     */
    public static synchronized POSLinkScanner getPOSLinkScanner(Context context, String scannerType) {
        // The first caller's context is kept for each type; later calls with a different context
        // get the same instance back.
        POSLinkScanner instance = instances.get(scannerType);
        if (instance == null) {
            // getApplicationContext keeps the cached instance from holding on to an Activity or
            // other short-lived context.
            instance = new POSLinkScanner(context.getApplicationContext(), scannerType);
            instances.put(scannerType, instance);
        }
        return instance;
    }

    /**
     * Opens the scanner through the terminal's scanner manager.
     *
     * @return result {@link ProcessResult}, "209901" when the terminal's API is absent or fails
     */
    public ProcessResult open() {
        LogStaticWrapper.getLog().v("Open Scanner: " + scannerType);
        try {
            // A new adapter is made on every open, and the field is replaced only after open
            // succeeds, so a failed open leaves the previous value in place.
            ScannerHw hw = new ScannerManagerAdapter(context);
            hw.open();
            scanner = hw;
            return new ProcessResult("000000");
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return new ProcessResult("209901");
        }
    }

    /**
     * Reads one barcode in the background. onRead gets the content of a read, onFinish follows
     * in any case; both run on the caller's thread when it has a looper.
     */
    public void start(final ScannerListener listener) {
        // Captured now, so a later close or reopen does not change which scanner this read uses.
        // If nothing is open, hw is null, the read throws inside the try, and the listener gets
        // only onFinish.
        final ScannerHw hw = scanner;
        // new Handler() binds to the calling thread's looper; on a thread without a looper there
        // is no handler, and the callbacks run on the pool thread.
        final Handler handler = Looper.myLooper() != null ? new Handler() : null;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String content = null;
                try {
                    ScanResult result = hw.read(READ_TIMEOUT);
                    // A null ScanResult, or any read failure, is caught and logged, leaving
                    // content null so that onRead is skipped.
                    content = result.getContent();
                } catch (Exception e) {
                    LogStaticWrapper.getLog().exceptionLog(e);
                }
                final String read = content;
                Runnable callback = new Runnable() {
                    @Override
                    public void run() {
                        if (read != null) {
                            listener.onRead(read);
                        }
                        // onFinish runs after every read, even a failed one, so it is the one
                        // callback that is always delivered.
                        listener.onFinish();
                    }
                };
                if (handler != null) {
                    // post returns at once, and the listener runs later on the looper thread.
                    handler.post(callback);
                } else {
                    callback.run();
                }
            }
        });
    }

    /**
     * Closes the scanner opened by {@link #open()}.
     */
    public void close() {
        LogStaticWrapper.getLog().v("Close Scanner: " + scannerType);
        // Calling close before open, or a second time, does nothing beyond the log line.
        if (scanner == null) {
            return;
        }
        try {
            scanner.close();
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        // Cleared even when close threw, so a start without a new open finds no scanner.
        scanner = null;
    }
}
