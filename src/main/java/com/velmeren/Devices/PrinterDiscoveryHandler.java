/*
 * Base for printer discovery whose work thread, kept in mDiscoveryThread, is stopped by
 * interruption. Subclasses report through onPrintersDiscovered and onDiscoveryFinished. Both check
 * isCancelled on the calling thread and then either post the listener call to a main-looper
 * handler or only log it. startDiscovery and cancelDiscovery both interrupt and drop the current
 * thread, differing in whether the cancelled flag is then cleared or set.
 */
package com.velmeren.Devices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velmeren.isskit.Helpers.LogManager;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class PrinterDiscoveryHandler {
    private DiscoveryListener mListener;
    /**
     * getContext returns null once the context is collected or when none was given.
     */
    private WeakReference<Context> mContextRef;
    /**
     * Static and bound to the main looper, so every instance delivers listener calls on the main
     * thread.
     */
    private static Handler sMainQueueHandler = new Handler(Looper.getMainLooper());

    protected DiscoveryThread mDiscoveryThread;
    private boolean mIsCancelled = false;

    protected PrinterDiscoveryHandler(Context context, DiscoveryListener listener) {
        setContext(context);
        setListener(listener);
    }

    public interface DiscoveryListener {
        void onPrintersFound(List<Printer> printers);
        void onDiscoveryFinished(PrinterDiscoveryHandler discoveryHandler);
    }

    private DiscoveryListener getListener() { return mListener; }

    private void setListener(DiscoveryListener listener) {
        mListener = listener;
    }

    protected Context getContext() { return mContextRef != null ? mContextRef.get() : null; }

    private void setContext(Context context) {
        mContextRef = context != null ? new WeakReference<>(context) : null;
    }

    /**
     * Stops any running thread and clears the flag; it does not itself start a thread.
     */
    public synchronized void startDiscovery() {
        interruptCurrentDiscovery();
        mIsCancelled = false;
    }

    /**
     * The flag is set first, so a thread checking isCancelled right after the interrupt sees it.
     */
    public synchronized void cancelDiscovery() {
        mIsCancelled = true;
        interruptCurrentDiscovery();
    }

    private void interruptCurrentDiscovery() {
        if (mDiscoveryThread != null) {
            mDiscoveryThread.interrupt();
            // Once the reference is dropped, an old thread still running is seen as cancelled only
            // through its own flag or mIsCancelled.
            mDiscoveryThread = null;
        }
    }

    protected synchronized boolean isCancelled() {
        // Reports cancelled if cancelDiscovery was called or the current thread was interrupted.
        // A calling discovery thread that was interrupted also counts as cancelled.
        Thread current = Thread.currentThread();
        return mIsCancelled || (mDiscoveryThread != null && mDiscoveryThread.isCancelled())
                || (current instanceof DiscoveryThread && ((DiscoveryThread) current).isCancelled());
    }

    protected void onPrintersDiscovered(final List<Printer> printers) {
        final DiscoveryListener listener = getListener();

        // The check runs at post time on the reporting thread; a cancel after posting does not
        // stop the queued call.
        if (listener != null && !isCancelled()) {
            // An empty result is neither posted nor logged.
            if (printers.isEmpty()) {
                return;
            }

            sMainQueueHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPrintersFound(printers);
                }
            });
        } else {
            LogManager.log("%s found (%s) printers (callback ignored)", this, printers.size());
        }
    }

    protected void onDiscoveryFinished() {
        final DiscoveryListener listener = getListener();

        if (listener != null && !isCancelled()) {
            // Inside the Runnable, this would be the Runnable, so the handler is captured first.
            final PrinterDiscoveryHandler finalHandler = this;
            sMainQueueHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogManager.log("%s finished discovery", PrinterDiscoveryHandler.this);
                    listener.onDiscoveryFinished(finalHandler);
                }
            });
        } else {
            LogManager.log("%s finished discovery (callback ignored)", this);
        }
    }

    @Override
    public String toString() {
        return String.format("%s:listener:%s",
                LogManager.getSimpleDescription(this),
                getListener() != null ? Integer.toHexString(getListener().hashCode()) : null);
    }

    public class DiscoveryThread extends Thread {
        /**
         * Volatile because interrupt() sets it from another thread while the discovery thread
         * reads it.
         */
        private volatile boolean mIsCancelled = false;

        public boolean isCancelled() {
            return mIsCancelled;
        }

        public DiscoveryThread() {
            super();
        }

        public DiscoveryThread(Runnable runnable) {
            super(runnable);
        }

        /**
         * The flag outlives the thread's interrupt status, which catching InterruptedException
         * clears.
         */
        @Override public void interrupt() {
            LogManager.log("%s discovery thread interrupted: %s", PrinterDiscoveryHandler.this, this);
            mIsCancelled = true;
            super.interrupt();
        }
    }
}
