/*
 * Runs a USB serial scale by reacting to broadcasts from UsbService. The constructor subscribes to
 * USB status and company-data-change broadcasts, then asks the service for a device matching
 * getVendorId/getProductId, which leads to a permission request. Permission granted opens the port
 * with mSerialPortCallback, and device-ready applies port settings, marks the scale connected and
 * posts SCALE_CONNECTED. Incoming bytes become text for the subclass's appendResponseBuffer and
 * are also kept as raw bytes; once mIsFullResponseReceived is set, the intent from parseResponse
 * is posted and the buffers are cleared. The mIsScaleFeatureEnabled flag, taken from the current
 * company, gates broadcasts, incoming data and commands.
 */
package com.velmeren.Devices.Scales;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.UsbService;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.ByteArrayOutputStream;

/**
 * Base scale implementation that supports Felhr USB serial library devices.
 * It doesn't need to know anything about UsbManager or low-level system permissions or events.
 */
public abstract class UsbSerialScale extends Scale {
    protected static final int ETX = 0x03;

    /**
     * Settings key read into mIsDebugOutputEnabled at construction and on every company-data
     * change; when the key is not set, debug output defaults to on outside production.
     */
    private static final String SCALE_DEBUG_OUTPUT_ENABLED = "SCALE_DEBUG_OUTPUT_ENABLED";

    /**
     * These messages are stored on the State constant by setState; sendCommand compares against
     * STATE_DISCONNECTED by equality to choose its short error text.
     */
    private static final String STATE_NOT_FOUND = "Device not found";
    private static final String STATE_PERMISSION_DENIED = "Permission denied";
    private static final String STATE_CONNECTED = "Scale connected";
    private static final String STATE_DISCONNECTED = "Scale disconnected";
    private static final String STATE_NOT_READY = "Failed to establish connection";

    /**
     * Marker looked for in the text buffer and then in the raw byte buffer; the two bytes after it
     * are logged as status bits.
     */
    protected static final String STATUS_SYMBOL = "S";

    // Default configured scale USB VID and PID values. Concrete vendor and/or device classes may use different values
    private static final int DEFAULT_FTDI_DEVICE_VID = 1027;
    private static final int DEFAULT_FTDI_DEVICE_PID = 24577;

    /**
     * The message lives on the shared enum constant, so setState overwrites it on each transition;
     * INITIALIZING and READY get null, which getStatusMessage returns as "".
     */
    private enum State {
        UNKNOWN,
        INITIALIZING,
        READY,
        ERROR;

        public void setStatusMessage(String statusMessage) {
            mStatusMessage = statusMessage;
        }

        public String getStatusMessage() {
            return TextUtils.isEmpty(mStatusMessage) ? "" : mStatusMessage;
        }

        private String mStatusMessage;
    }

    /**
     * Device from the latest broadcast whose IDs matched; it can be null when the broadcast
     * carries no "device" extra. It is the handle used by open, close and getSerialDevice.
     */
    private UsbDevice mDevice;
    /**
     * Set true only on DEVICE_READY; cleared by every broadcast that passes the ID check and by
     * close(). isConnected returns it.
     */
    private boolean mSerialPortConnected = false;
    private boolean mIsObservingBroadcasts = false;

    /**
     * Text accumulated by subclasses in appendResponseBuffer; onScaleDataReceived only logs it and
     * checks it for STATUS_SYMBOL.
     */
    protected String mResponseBuffer = "";

    /**
     * Raw-byte mirror of the response, appended after appendResponseBuffer has seen the same
     * chunk.
     */
    protected byte[] mResponseBufferBytes = new byte[] {};
    /**
     * Starts true, so a chunk arriving before any command is parsed at once unless the subclass
     * clears it. clearResponseBuffer sets it false before each command, after which only a
     * subclass setting it true triggers parsing.
     */
    protected boolean mIsFullResponseReceived = true;
    /**
     * Volatile because the company-change receiver rewrites it while data handling reads it.
     */
    private volatile boolean mIsDebugOutputEnabled = Settings.getBool(SCALE_DEBUG_OUTPUT_ENABLED, !Settings.isProduction());

    public UsbSerialScale() {
        super();
        DBCompany currentCompany = DBCompany.currentCompany();
        // Read before subscribing so broadcasts arriving right after registration are already
        // gated correctly.
        mIsScaleFeatureEnabled = (currentCompany != null && currentCompany.isScaleEnabled());

        setObservingBroadcasts(true);

        // Does nothing if no UsbService is running; a later DEVICE_CONNECTED broadcast retries the
        // search.
        findSerialDevice();
    }

    protected int getProductId() {
        return DEFAULT_FTDI_DEVICE_PID;
    }

    protected int getVendorId() {
        return DEFAULT_FTDI_DEVICE_VID;
    }

    /**
     * Starts UNKNOWN, so sendCommand returns silently until some USB broadcast sets a state.
     */
    private State mState = State.UNKNOWN;

    // Bytes response processing ====================================

    private void appendResponseBufferBytes(byte[] data) {
        try {
            // Copies the whole existing buffer on every chunk, so cost grows with buffer length;
            // if a write throws, the buffer keeps its previous contents.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(mResponseBufferBytes);
            outputStream.write(data);
            mResponseBufferBytes = outputStream.toByteArray();
        } catch (Exception ex) {
            LogManager.log(ex);
        }
    }

    // End of bytes response processing ==============================

    private State getState() {
        return mState;
    }

    private void setState(State newState, String stateMessage) {
        // Logged before assigning, so the log shows the requested transition even if the message
        // is null.
        logMessage(String.format("State: %s, status: %s", newState, stateMessage));
        mState = newState;
        mState.setStatusMessage(stateMessage);
    }

    private void setObservingBroadcasts(boolean shouldObserve) {
        // Guard keeps registration idempotent, so receivers are never registered or unregistered
        // twice.
        if (shouldObserve == mIsObservingBroadcasts) return;

        mIsObservingBroadcasts = shouldObserve;
        BroadcastManager.observeBroadcasts(
                shouldObserve,
                mUsbStatusReceiver,
                UsbService.ACTION_USB_SERVICE_PERMISSION_GRANTED,
                UsbService.ACTION_USB_SERVICE_PERMISSION_DENIED,
                UsbService.ACTION_USB_SERVICE_DEVICE_CONNECTED,
                UsbService.ACTION_USB_SERVICE_DEVICE_DISCONNECTED,
                UsbService.ACTION_USB_SERVICE_DEVICE_NOT_FOUND,
                UsbService.ACTION_USB_SERVICE_DEVICE_NOT_READY,
                UsbService.ACTION_USB_SERVICE_DEVICE_READY);
        BroadcastManager.observeBroadcast(shouldObserve, SyncableEntity.getDataDidChangeEventName(DBCompany.class), mCompanyDataDidChangeReceiver);
    }

    private void onUsbBroadcastReceived(Intent intent) {
        if (!mIsScaleFeatureEnabled) {
            return;
        }

        String action = intent.getAction();
        logMessage(String.format("USB action received: %s", action));

        String statusMessage = null;

        // Extras default to 0 when absent; a "device" extra, if present, overrides both values.
        int vid = intent.getIntExtra(UsbService.DEVICE_VID, 0);
        int pid = intent.getIntExtra(UsbService.DEVICE_PID, 0);

        UsbDevice device = intent.getParcelableExtra("device");
        if (device != null) {
            vid = device.getVendorId();
            pid = device.getProductId();
        }

        // 0 is used for trivial checks, if either of the ids don't match the currently configured scale - ignore the event
        if ((vid != 0 && getVendorId() != vid) || (pid != 0 && getProductId() != pid)) {
            logMessage(String.format("Ignoring found device, IDs don't match VID/PID: [%s, %s]", vid, pid));
            return;
        }

        // Reached for matching IDs or 0 wildcards: e.g. VID matches and PID is 0, so the check
        // passes. Every such broadcast replaces mDevice, possibly with null, and drops the
        // connected flag, even NOT_FOUND.
        mDevice = device;
        mSerialPortConnected = false;

        // Checked only after the device reset, so a null action still clears the connection.
        if (action == null) return;

        switch (action) {
            case UsbService.ACTION_USB_SERVICE_PERMISSION_GRANTED:
                // Opening does not mark the scale connected; that happens only when DEVICE_READY
                // arrives.
                setState(State.INITIALIZING, null);
                openSerialDevice();
                break;

            case UsbService.ACTION_USB_SERVICE_PERMISSION_DENIED:
                setState(State.ERROR, STATE_PERMISSION_DENIED);
                mDevice = null;
                break;

            case UsbService.ACTION_USB_SERVICE_DEVICE_CONNECTED:
                setState(State.INITIALIZING, null);
                // A newly attached device goes through the search again, which ends in a
                // permission request.
                findSerialDevice();
                break;

            case UsbService.ACTION_USB_SERVICE_DEVICE_DISCONNECTED:
                setState(State.ERROR, STATE_DISCONNECTED);
                statusMessage = STATE_DISCONNECTED;
                // The port is closed with the device from this broadcast, then listeners get
                // SCALE_DISCONNECTED with the message.
                closeSerialDevice();
                Intent disconnectedIntent = new Intent(Scale.SCALE_DISCONNECTED);
                postIntent(disconnectedIntent, statusMessage);
                break;

            case UsbService.ACTION_USB_SERVICE_DEVICE_NOT_FOUND:
                setState(State.ERROR, STATE_NOT_FOUND);
                break;

            case UsbService.ACTION_USB_SERVICE_DEVICE_NOT_READY:
                // With a device, the search and permission request are retried; without one, the
                // state ends in ERROR.
                if (mDevice != null) {
                    setState(State.INITIALIZING, null);
                    findSerialDevice();
                } else {
                    setState(State.ERROR, STATE_NOT_READY);
                }
                break;

            case UsbService.ACTION_USB_SERVICE_DEVICE_READY:
                // May be null if the service is gone; subclasses receive it as-is in
                // updateSerialPortSettings.
                UsbSerialDevice serialDevice = getSerialDevice();
                updateSerialPortSettings(serialDevice);
                setState(State.READY, null);
                mSerialPortConnected = true;
                statusMessage = STATE_CONNECTED;
                Intent connectedIntent = new Intent(Scale.SCALE_CONNECTED);
                postIntent(connectedIntent, statusMessage);
                break;
        }
    }

    // Private helper methods

    private UsbSerialDevice getSerialDevice() {
        UsbService usbService = UsbService.getCurrentService();
        // Null when no service is running; callers treat that as not connected.
        return (usbService != null) ? usbService.getSerialDevice(mDevice) : null;
    }

    private void findSerialDevice() {
        UsbService usbService = UsbService.getCurrentService();
        if (usbService == null) {
            return;
        }
        // Only requests permission; the outcome returns as a PERMISSION_GRANTED or
        // PERMISSION_DENIED broadcast.
        UsbDevice scaleDevice = usbService.findSerialPortDevice(getVendorId(), getProductId());
        if (scaleDevice != null) {
            usbService.requestUserPermission(scaleDevice);
        }
    }

    private void openSerialDevice() {
        UsbService usbService = UsbService.getCurrentService();
        if (usbService != null) {
            usbService.openSerialDevice(mDevice, mSerialPortCallback);
        }
    }

    private void closeSerialDevice() {
        UsbService usbService = UsbService.getCurrentService();
        if (usbService != null) {
            usbService.closeSerialDevice(mDevice);
        }
    }

    /**
     * Called when the serial device is ready, to initialize settings such as baud rate, data bits, parity, etc.
     * By default this method does nothing.
     */
    protected void updateSerialPortSettings(UsbSerialDevice serialDevice) {
        // Not abstract method because updating settings may not be needed in most cases
    }

    // USB serial callback
    private UsbSerialInterface.UsbReadCallback mSerialPortCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
            onScaleDataReceived(data);
        }
    };

    // Utility methods

    private String byteArrayToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder(2 * bytes.length);

        for (byte aByte : bytes) {
            // Masks each byte to 7 bits before formatting, so 0xB0 becomes "30" and then the
            // character '0'; the top bit never reaches the text buffer.
            stringBuilder.append(String.format("%02x", aByte & 0x7f));
        }
        return stringBuilder.toString();
    }

    /**
     * Assumes an even-length hex string, which byteArrayToHex always produces with two digits per
     * byte.
     */
    private String hexToAsciiString(String hex) {
        StringBuilder output = new StringBuilder();

        // loop through the hex string 2 characters at a time
        for (int i = 0; i < hex.length(); i +=2) {
            // extract two character string and identify its ASCII character
            String str = hex.substring(i, i+2);
            output.append((char)Integer.parseInt(str, 16));
        }

        return output.toString();
    }

    // Debug helper methods

    static String byteToBinaryString(byte b) {
        // Masks to an unsigned value and left-pads with zeros: byte -1 gives "11111111", byte 5
        // gives "00000101".
        return String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
    }

    private static String byteArrayToBinaryString(byte[] data) {
        StringBuilder binaryString = new StringBuilder("\n");
        for (byte b: data) {
            binaryString.append(byteToBinaryString(b)).append("\n");
        }
        return binaryString.toString();
    }

    static Boolean isBitSet(byte b, int bit)
    {
        // Bit 0 is the least significant: for b = 0x05, bits 0 and 2 are set and bit 1 is not.
        return (b & (1 << bit)) != 0;
    }

    // Message processing helpers

    /**
     * This method is called within onScaleDataReceived after the received bytes were converted to a string.
     * It may mutate the mResponseBuffer String property further if needed, or do any other necessary processing.
     * @param responseBuffer Response buffer received from the scale as a string
     */
    protected abstract void appendResponseBuffer(String responseBuffer);

    /**
     * Finds the first marker byte and returns the two bytes after it only if both exist. For [S,
     * a, b], 3 > 2 so {a, b} is returned; for [S, a] the result is empty.
     */
    byte[] parseStatusBytes(byte[] receivedBytes) {
        byte[] statusBytes = new byte[]{};

        for (int i = 0; i < receivedBytes.length; i++) {
            byte statusToken = STATUS_SYMBOL.getBytes()[0];
            if (statusToken == receivedBytes[i]) {
                if (receivedBytes.length > (i + 2)) {
                    statusBytes = new byte[]{receivedBytes[i + 1], receivedBytes[i + 2]};
                }
                break;
            }
        }

        return statusBytes;
    }

    /**
     * This method is called in the next step after the converted response buffer was passed to appendResponseBuffer()
     * and it should return an Intent with any necessary extra params (such as weight or units), or null if the response buffer is incomplete
     * @return Intent to be posted, or null if it cannot be interpreted yet
     */
    protected abstract Intent parseResponse();

    // Intent callbacks

    private void onScaleDataReceived(byte[] data) {
        if (!mIsScaleFeatureEnabled) {
            logMessage("Scale error: feature not enabled");
            return;
        }

        // Hex conversion runs outside the lock; accumulation and parsing are synchronized on this,
        // like sendCommand, so a command's buffer clear cannot interleave with a chunk.
        logMessage(String.format("Data received: %s bytes", data.length));

        String responseString = hexToAsciiString(byteArrayToHex(data));
        synchronized(this) {
            appendResponseBuffer(responseString);
            appendResponseBufferBytes(data);

            if (mIsDebugOutputEnabled) {
                logMessage(String.format("Debug response: %s (%s bytes)", mResponseBuffer, mResponseBufferBytes.length));
                logMessage(String.format("Debug response buffer bytes: %s", byteArrayToBinaryString(mResponseBufferBytes)));
            }

            if (mIsFullResponseReceived) {
                logMessage(String.format("Final response: %s (%s bytes)", mResponseBuffer, mResponseBufferBytes.length));
                if (mIsDebugOutputEnabled) {
                    logMessage(String.format("Final response buffer bytes: %s", byteArrayToBinaryString(mResponseBufferBytes)));
                }

                // Parse status bytes, if any
                if (mResponseBuffer.contains(STATUS_SYMBOL)) {
                    byte[] receivedStatusBytes = parseStatusBytes(mResponseBufferBytes);
                    if (receivedStatusBytes.length == 2) {
                        logMessage(String.format("Status bytes: %s, %s", byteToBinaryString(receivedStatusBytes[0]), byteToBinaryString(receivedStatusBytes[1])));
                    } else {
                        logMessage("Status bytes received, but could not be parsed");
                    }
                }

                // Buffers are cleared after parsing whether or not an intent was produced, so an
                // unparsed response is dropped.
                Intent parsedIntent = parseResponse();
                if (parsedIntent != null) {
                    postIntent(parsedIntent, null);
                }

                clearResponseBuffer();
            }
        }
    }

    /**
     * Clears the response buffer property(es) and/or any other property relevant to the completeness or correctness of response processing.
     */
    private void clearResponseBuffer() {
        // Lowering the flag makes subclasses signal completeness again for the next response.
        mIsFullResponseReceived = false;
        mResponseBuffer = "";
        mResponseBufferBytes = new byte[] {};
    }

    protected synchronized void sendCommand(String command) {
        if (!mIsScaleFeatureEnabled) {
            return;
        }

        State state = getState();
        // Commands are dropped without an error while no state is known or the connection is still
        // being set up.
        if (state == State.UNKNOWN || state == State.INITIALIZING) {
            return;
        }

        // Captured before the check so the error text reflects the state at call time.
        String errorDescription = state.getStatusMessage();

        if (getSerialDevice() != null && isConnected()) {
            // Clearing first ensures the next response is parsed without leftovers from earlier
            // traffic.
            clearResponseBuffer();
            getSerialDevice().write(command.getBytes());
        } else {
            logMessage(String.format("Error: %s", errorDescription));

            String userFriendlyError = String.format("%s. %s\n%s",
                    "CONNECTION FAILED",
                    errorDescription,
                    LocalizationManager.getString(R.string.scale_error_connection_failed));

            // A plain disconnect gives the short uppercase message instead of the generic
            // connection-failed text.
            if (state == State.ERROR && errorDescription.equals(STATE_DISCONNECTED)) {
                userFriendlyError = errorDescription.toUpperCase();
            }

            userFriendlyError = getTimedErrorMessage(userFriendlyError);
            // getTimedErrorMessage may return null, in which case nothing is posted.
            if (userFriendlyError != null) {
                Intent errorIntent = new Intent(Scale.SCALE_ERROR);
                postIntent(errorIntent, userFriendlyError);
            }
        }
    }

    // Public methods

    @Override
    public boolean isConnected() {
        return mSerialPortConnected;
    }

    @Override
    public void requestWeight() {
        // Commands are framed with a line feed before and a carriage return after the letter.
        String command = "\nW\r";
        sendCommand(command);
    }

    public void zeroOut() {
        String command = "\nZ\r";
        sendCommand(command);
    }

    // Broadcast receiver for USB device status events

    private final BroadcastReceiver mUsbStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUsbBroadcastReceived(intent);
        }
    };

    private BroadcastReceiver mCompanyDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshed on every company change, before the early return below.
            mIsDebugOutputEnabled = Settings.getBool(SCALE_DEBUG_OUTPUT_ENABLED, !Settings.isProduction());

            boolean scaleEnabled = false;
            DBCompany currentCompany = DBCompany.currentCompany();
            if (currentCompany != null && currentCompany.isScaleEnabled()) {
                scaleEnabled = true;
            }

            // The device search or shutdown happens only when the enabled flag actually flips.
            if (scaleEnabled == mIsScaleFeatureEnabled) return;

            mIsScaleFeatureEnabled = scaleEnabled;
            if (mIsScaleFeatureEnabled) {
                findSerialDevice();
            } else {
                // close() unregisters both receivers, so observation is turned back on to keep
                // hearing about devices while disabled.
                close();
                // We still have to observe broadcasts to know about potentially connected scales
                setObservingBroadcasts(true);
            }
        }
    };

    // Closing/cleanup

    @Override
    public void close() {
        // Stops broadcasts first, then closes the port using mDevice before clearing it; clearing
        // first would pass null to the service.
        setObservingBroadcasts(false);
        mSerialPortConnected = false;
        closeSerialDevice();
        mDevice = null;
        setState(State.UNKNOWN, null);
        resetErrorStatus();
    }
}
