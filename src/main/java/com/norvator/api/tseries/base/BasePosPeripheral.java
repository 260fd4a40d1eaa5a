/*
 * Runs an optional background reader over the peripheral's connector and passes each chunk it
 * reads on to listeners. startReadNotify needs a connector set first and starts one thread;
 * stopReadNotify retires that thread so a new one can start. Subclasses may override
 * onDataReceived to handle chunks their own way.
 */
package com.norvator.api.tseries.base;

import com.norvator.api.tseries.CallbackInt;
import com.norvator.api.tseries.PosRWCallbackIntMgr;
import com.norvator.api.tseries.connector.IConnector;

/**
 * A peripheral on one port of the terminal: its device category, its port ID and the connector
 * that the peripheral manager opened for it. While read notification runs, what arrives on the
 * connector goes to the data listener and to the registered port listeners.
 */
public abstract class BasePosPeripheral {
    public interface OnDataReceivedListener {
        boolean onDataReceived(int portID, byte[] data, int size);
    }

    /** Replies of the device to a request, while someone waits for them. */
    public interface OnSysDataReceivedListener {
        boolean onSysDataReceived(int msgType, byte[] data, int dataLen);
    }

    /**
     * Each read asks for up to this many bytes, so 1500 waiting bytes reach the listeners as at
     * least two chunks.
     */
    private static final int READ_BUFFER_SIZE = 1024;
    /**
     * Pause after a read that gives nothing, so an idle connector is polled at most about 50 times
     * a second.
     */
    private static final long READ_IDLE_MILLIS = 20;

    protected String mDeviceCategory;
    protected int mPortId;
    protected IConnector mConnector;
    private OnDataReceivedListener mDataReceivedListener;
    private volatile OnSysDataReceivedListener mSysDataReceivedListener;
    /**
     * Volatile because callers write it while the reader thread checks it on every pass.
     */
    private volatile Thread mReadThread;

    public BasePosPeripheral(String deviceCategory, int portId) {
        mDeviceCategory = deviceCategory;
        mPortId = portId;
    }

    public String getDeviceCategory() {
        return mDeviceCategory;
    }

    public int getPortId() {
        return mPortId;
    }

    public IConnector getConnector() {
        return mConnector;
    }

    public void setConnector(IConnector connector) {
        mConnector = connector;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        mDataReceivedListener = listener;
    }

    public void setOnSysDataReceivedListener(OnSysDataReceivedListener listener) {
        mSysDataReceivedListener = listener;
    }

    public void addListener(CallbackInt listener) {
    }

    public boolean removeListener(CallbackInt listener) {
        return false;
    }

    public boolean removeListener(int listenerId) {
        return false;
    }

    public void startReadNotify() {
        // Ignored without a connector, or while a reader is current, which keeps one reader at a
        // time.
        if (mConnector == null || mReadThread != null) {
            return;
        }
        Thread thread = new Thread("PosPeripheral-read-" + mPortId) {
            @Override
            public void run() {
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                // The reader stops once it is no longer the current thread, the connector is
                // removed, or the connector reports closed.
                while (mReadThread == this && mConnector != null && mConnector.isOpened()) {
                    int size = mConnector.read(buffer, 0, buffer.length);
                    if (size > 0) {
                        onDataReceived(buffer, size);
                    } else {
                        try {
                            Thread.sleep(READ_IDLE_MILLIS);
                        } catch (InterruptedException e) {
                            // An interrupt during the pause ends the reader at once.
                            return;
                        }
                    }
                }
            }
        };
        mReadThread = thread;
        thread.start();
    }

    public void stopReadNotify() {
        Thread thread = mReadThread;
        // Cleared before the interrupt, so the loop exits at its next check even if the interrupt
        // lands during a read.
        mReadThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    protected void onDataReceived(byte[] buffer, int size) {
        // Listeners get a copy sized to the read, because the next read reuses the buffer. The
        // order is system listener, data listener, then the shared port manager; the message type
        // is always 0, and return values are ignored.
        byte[] data = java.util.Arrays.copyOf(buffer, size);
        OnSysDataReceivedListener sysListener = mSysDataReceivedListener;
        if (sysListener != null) {
            sysListener.onSysDataReceived(0, data, size);
        }
        if (mDataReceivedListener != null) {
            mDataReceivedListener.onDataReceived(mPortId, data, size);
        }
        PosRWCallbackIntMgr.getInstance().onPortDataReceived(mPortId, data, size);
    }
}
