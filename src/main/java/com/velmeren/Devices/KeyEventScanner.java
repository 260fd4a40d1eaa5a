/*
 * Turns key events into whole strings: characters from key-up events are buffered until a newline,
 * carriage return or tab arrives, then the buffered text goes to the listener and the buffer is
 * emptied. Events can be limited to one input device by its descriptor, and the static methods
 * store or remove the chosen device in Settings and broadcast DEVICE_CHANGED so others can react.
 */
package com.velmeren.Devices;

import android.content.Intent;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.BroadcastManager;

public class KeyEventScanner {
    public static final String DEVICE_CHANGED               = "KES_DEVICE_CHANGED";

    public static final String DEVICE_NAME_KEY              = "KES_DEVICE_NAME_KEY";
    public static final String DEVICE_DESCRIPTOR_KEY        = "KES_DEVICE_DESCRIPTOR_KEY";

    public static final String DO_NOT_REMIND_TO_REGISTER_KEY = "KES_DO_NOT_REMIND_TO_REGISTER_KEY";

    public interface Listener {
        void onScannedStringReceived(String string);
    }

    /**
     * Holds the characters of the string being collected; cleared after each terminator and on
     * every enable change.
     */
    private final StringBuffer mCurrentCode = new StringBuffer();
    private Listener mListener;

    private String mDeviceDescriptor;
    private boolean mEnabled = true;

    public static void registerInputDevice(String name, String descriptor) {
        Settings.putString(DEVICE_NAME_KEY, name);
        Settings.putString(DEVICE_DESCRIPTOR_KEY, descriptor);
        BroadcastManager.sendBroadcast(new Intent(DEVICE_CHANGED));
    }

    public static void unregisterInputDevice() {
        Settings.removeKey(DEVICE_NAME_KEY);
        Settings.removeKey(DEVICE_DESCRIPTOR_KEY);
        BroadcastManager.sendBroadcast(new Intent(DEVICE_CHANGED));
    }

    public KeyEventScanner(String relatedDeviceDescriptor) {
        this.mDeviceDescriptor = relatedDeviceDescriptor;
    }

    public String getDeviceDescriptor() {
        return mDeviceDescriptor;
    }

    public void setDeviceDescriptor(String deviceDescriptor) {
        this.mDeviceDescriptor = deviceDescriptor;
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Clearing here drops any half-collected string, so characters typed before a disable do not
     * join the next string.
     */
    public void setIsEnabled(boolean enabled) {
        this.mEnabled = enabled;

        clearCurrentBuffer();
    }

    /**
     * Returns false only when disabled or when the event comes from another device, leaving the
     * caller to handle it; every other event is consumed, key-down ones with no effect. Example:
     * key-ups for 1, 2, 3 then Enter deliver "123". A terminator with an empty buffer delivers an
     * empty string, and the buffer is cleared even with no listener.
     */
    public boolean notifyWithKeyEvent(KeyEvent event) {
        if (!isEnabled()) {
            return false;
        }

        if (!isEventFromRelatedDevice(event)) {
            return false;
        }

        if (event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }

        // The Unicode char is cast straight to a char. A key with no character gives 0, and that
        // key is consumed but ignored.
        final int unicodeChar = event.getUnicodeChar();
        if (unicodeChar == 0) {
            return true;
        }
        final String symbol = Character.toString((char)unicodeChar);

        if (!isStringTerminator(symbol)) {
            appendToCurrentBuffer(symbol);
            return true;
        }

        String result = mCurrentCode.toString();

        Listener listener = getListener();
        if (listener != null) {
            listener.onScannedStringReceived(result);
        }

        clearCurrentBuffer();
        return true;
    }

    /**
     * Needs an exact descriptor match; an event without an InputDevice is rejected only when a
     * descriptor is set.
     */
    private boolean isEventFromRelatedDevice(KeyEvent event) {
        if (TextUtils.isEmpty(mDeviceDescriptor)) {
            // Any device will be considered related
            return true;
        }

        InputDevice inputDevice = event.getDevice();
        if (inputDevice == null) {
            // If InputDevice is not accessible, the event can't be matched to the related device
            return false;
        }

        return inputDevice.getDescriptor().equals(mDeviceDescriptor);
    }

    private void appendToCurrentBuffer(String string) {
        mCurrentCode.append(string);
    }

    private void clearCurrentBuffer() {
        mCurrentCode.setLength(0);
    }

    private static boolean isStringTerminator(final String str) {
        return "\n".equals(str) || "\r".equals(str) || "\t".equals(str);
    }
}
