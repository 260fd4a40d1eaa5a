/*
 * Creates the ApiAdapter only when the given inventory says the platform SDK is supported and the
 * device manager can be obtained. Any failure there is logged and turned into null, so callers
 * treat null as having no peripherals. The factory itself is a lazily created singleton holding
 * the application context. Its adapter looks up the display and barcode reader from the device
 * manager on every call and skips calls when a peripheral is absent. The card reader is tracked
 * only as local started and keyboard-mode flags, which drive the callback's connected and
 * disconnected events.
 */
package com.velmeren.Devices.JalmeTro.apiadapter;

import android.content.Context;

import com.brivetor.device.DeviceManager;
import com.brivetor.device.enums.Status;
import com.brivetor.device.enums.TriggerMode;
import com.brivetor.device.inventory.Inventory;
import com.brivetor.device.peripherals.BarCodeReader;
import com.brivetor.device.peripherals.CFD;
import com.velmeren.isskit.Helpers.LogManager;

/**
 * Gives the adapter for the peripherals of this Elo platform, through the platform's device
 * manager.
 */
public class ApiAdapterFactory {
    /**
     * Created on the first getInstance call. Later calls ignore their context argument.
     */
    private static ApiAdapterFactory sInstance;

    private final Context mContext;

    private ApiAdapterFactory(Context context) {
        // Keeps the application context so the singleton does not hold on to an activity. The
        // passed context is used only when it has no application context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * synchronized so that two threads calling at the same time cannot create two factories.
     */
    public static synchronized ApiAdapterFactory getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ApiAdapterFactory(context);
        }
        return sInstance;
    }

    /**
     * Null when the platform has no device manager.
     */
    public ApiAdapter getApiAdapter(Inventory inventory) {
        if (inventory == null || !inventory.isEloSdkSupported()) {
            return null;
        }
        try {
            DeviceManager deviceManager = DeviceManager.getInstance(mContext);
            // A new adapter is built on every call, so card reader state belongs to each adapter
            // and is not shared between callers.
            return deviceManager != null ? new DeviceManagerApiAdapter(deviceManager, inventory) : null;
        } catch (Exception e) {
            LogManager.log(e);
            return null;
        }
    }

    private static class DeviceManagerApiAdapter implements ApiAdapter {
        private final DeviceManager mDeviceManager;
        private final Inventory mInventory;
        /**
         * Set by startMSR and cleared by stopMSR. stopMSR notifies only when both this and
         * mIsMsrStarted are set.
         */
        private MsrCallback mMsrCallback;
        private boolean mIsMsrStarted = false;
        // The reader of these platforms starts in keyboard mode
        private boolean mIsMsrInKbMode = true;

        DeviceManagerApiAdapter(DeviceManager deviceManager, Inventory inventory) {
            mDeviceManager = deviceManager;
            mInventory = inventory;
        }

        // Customer facing display

        @Override
        public void cfdClear() {
            // Fetched on each call rather than cached, so a missing display turns the call into a
            // no-op. The barcode methods below follow the same pattern.
            CFD cfd = mDeviceManager.getCfd();
            if (cfd != null) {
                cfd.clear();
            }
        }

        @Override
        public void cfdSetBacklight(boolean on) {
            CFD cfd = mDeviceManager.getCfd();
            if (cfd != null) {
                cfd.setBacklight(on);
            }
        }

        @Override
        public void cfdSetLine(int line, String text) {
            CFD cfd = mDeviceManager.getCfd();
            if (cfd != null) {
                cfd.setLine(line, text);
            }
        }

        // Barcode reader

        @Override
        public void setBarCodeReaderCallback(BarCodeReader.BarcodeReadCallback callback) {
            BarCodeReader reader = mDeviceManager.getBarCodeReader();
            if (reader != null) {
                reader.setBarcodeReadCallback(callback);
            }
        }

        @Override
        public void setBarCodeReaderEnabled(boolean enabled) {
            BarCodeReader reader = mDeviceManager.getBarCodeReader();
            if (reader != null) {
                reader.setEnabled(enabled);
            }
        }

        @Override
        public boolean isBarCodeReaderEnabled() {
            BarCodeReader reader = mDeviceManager.getBarCodeReader();
            // True only when the reader exists and reports Status.ENABLED. A missing reader reads
            // as disabled.
            return reader != null && reader.getStatus() == Status.ENABLED;
        }

        @Override
        public boolean isBarCodeReaderKbdMode() {
            BarCodeReader reader = mDeviceManager.getBarCodeReader();
            return reader != null && reader.isKbMode();
        }

        @Override
        public void setBarCodeReaderKbdMode() {
            BarCodeReader reader = mDeviceManager.getBarCodeReader();
            if (reader != null) {
                reader.setKbMode();
            }
        }

        @Override
        public void setBarCodeReaderTriggerMode(TriggerMode triggerMode) {
            BarCodeReader reader = mDeviceManager.getBarCodeReader();
            if (reader != null) {
                reader.setTriggerMode(triggerMode);
            }
        }

        @Override
        public byte[] sendCommand(byte[] command) {
            BarCodeReader reader = mDeviceManager.getBarCodeReader();
            // Null when there is no reader, which callers must tell apart from a reply.
            return reader != null ? reader.sendCommand(command) : null;
        }

        // Magnetic stripe reader: a keyboard (HID) device of the platform, so it has no port of its
        // own here; swipes in keyboard mode arrive as key input.

        @Override
        public void startMSR(MsrCallback callback) {
            // Without a reader in the inventory, nothing changes: no flag is set and the callback
            // never hears of a connection.
            if (!mInventory.hasMsr()) {
                return;
            }
            mMsrCallback = callback;
            mIsMsrStarted = true;
            // With a null callback, the reader is still marked started but nobody is notified.
            if (mMsrCallback != null) {
                mMsrCallback.onDeviceConnected();
            }
        }

        @Override
        public void stopMSR() {
            // Disconnected is reported only after a start that had a callback, so a repeated
            // stopMSR notifies once.
            if (mIsMsrStarted && mMsrCallback != null) {
                mMsrCallback.onDeviceDisconnected();
            }
            mIsMsrStarted = false;
            mMsrCallback = null;
        }

        @Override
        public boolean isMsrInKbMode() {
            // Nothing in this adapter clears the keyboard-mode flag, so it keeps answering true
            // here and false for HID mode.
            return mIsMsrInKbMode;
        }

        @Override
        public boolean isMsrInHidMode() {
            return !mIsMsrInKbMode;
        }

        @Override
        public void setMsrKbMode() {
            // Only records the mode; no call reaches the device manager.
            mIsMsrInKbMode = true;
        }
    }
}
