/*
 * Drives a two-line character display by writing command byte sequences and text to an output
 * stream on a serial device file. initialize opens the stream and sends the init sequence. The
 * stream being non-null is the only connection state, and every write checks it. Each line write
 * sends a line selector, the message bytes and a carriage return, and disconnect clears the
 * display before closing. I/O failures are logged and swallowed rather than reported to callers.
 */
package com.velmeren.Helpers.SerialPort.LCM;

import com.velmeren.Devices.CfdManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LCMManager extends CfdManager {
    /**
     * Characters per display line, reported to the base class through getLineLength.
     */
    private static final int LCM_DEVICE_LINE_LENGTH = 20;
    private static final String LCM_DEVICE_ADDRESS = "/dev/ttymxc4";

    private static final byte[] INIT_COMMAND = new byte[]{0x1B, 0x40};
    private static final byte[] CLEAR_COMMAND = new byte[]{0x0C};
    private static final byte[] WRITE_TO_UPPER_LINE_COMMAND = new byte[]{0x1B, 0x51, 0x41};
    private static final byte[] WRITE_TO_LOWER_LINE_COMMAND = new byte[]{0x1B, 0x51, 0x42};
    private static final byte[] CARRIAGE_RETURN_COMMAND = new byte[]{(byte) 0x0D};

    private FileOutputStream mFileStream;

    @Override
    protected boolean isConnected() {
        return mFileStream != null;
    }

    @Override
    public boolean initialize() {
        // Repeated calls reuse the open stream and do not resend the init sequence.
        if (isConnected()) return true;

        LogManager.log("LCM > Trying to connect to the hardware");

        try {
            // Any exception while opening leaves the stream null, so the manager stays
            // disconnected and false is returned.
            mFileStream = new FileOutputStream(new File(LCM_DEVICE_ADDRESS));
            LogManager.log("LCM > Successfully connected to the hardware @ %s", LCM_DEVICE_ADDRESS);
        } catch (Exception e) {
            LogManager.log(String.format("LCM > Failed to connect to the hardware, reason: %s", e.getMessage()));
            return false;
        }

        // Sent only after the stream is set, because writeToHardware does nothing while
        // disconnected.
        writeToHardware(INIT_COMMAND);
        return true;
    }

    @Override
    protected boolean disconnect() {
        if (!isConnected()) {
            LogManager.log("LCM > Not connected.");
            return false;
        }

        try {
            // The clear must go out before the stream is nulled below, since writeToHardware
            // checks the connection. Its write errors are caught inside it, so this catch only
            // sees close failures.
            writeToHardware(CLEAR_COMMAND);
            mFileStream.close();
        } catch (IOException e) {
            LogManager.log(String.format("LCM > Failed to close the stream, reason: %s", e.getMessage()));
        }

        // Nulled even if close failed, so the manager reports disconnected afterwards and a later
        // initialize reopens the device.
        mFileStream = null;

        return true;
    }

    @Override
    protected void writeToUpperLine(String message) {
        if (!isConnected()) {
            LogManager.log("LCM > Not connected.");
            return;
        }

        LogManager.log(String.format("LCM > Writing to the upper line: %s", message));

        writeToHardware(WRITE_TO_UPPER_LINE_COMMAND);
        // getBytes uses the platform default charset, and the text is sent as given.
        writeToHardware(message.getBytes());
        writeToHardware(CARRIAGE_RETURN_COMMAND);
    }

    @Override
    protected void writeToLowerLine(String message) {
        if (!isConnected()) {
            LogManager.log("LCM > Not connected.");
            return;
        }

        LogManager.log(String.format("LCM > Writing to the lower line: %s", message));

        writeToHardware(WRITE_TO_LOWER_LINE_COMMAND);
        writeToHardware(message.getBytes());
        writeToHardware(CARRIAGE_RETURN_COMMAND);
    }

    private void writeToHardware(byte[] bytes) {
        if (!isConnected()) {
            LogManager.log("LCM > Not connected.");
            return;
        }

        try {
            LogManager.log("LCM > Writing to hardware.");

            mFileStream.write(bytes);
            mFileStream.flush();
        } catch (IOException e) {
            LogManager.log(String.format("LCM > Failed to write to the hardware, reason: %s", e.getMessage()));
        }
    }

    @Override
    public void clear() {
        if (!isConnected()) {
            LogManager.log("LCM > Not connected.");
            return;
        }

        LogManager.log("LCM > Clearing the display");

        writeToHardware(CLEAR_COMMAND);

        // The base class clear runs only when connected, because the early return above skips it.
        super.clear();
    }

    @Override
    protected int getLineLength() {
        return LCM_DEVICE_LINE_LENGTH;
    }
}
