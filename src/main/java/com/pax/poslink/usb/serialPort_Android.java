/*
 * Opens the given device path twice, once as an input stream and once as an output stream, and
 * moves bytes through them as ISO-8859-1 so each char is one byte. Every method reports failure as
 * -1 rather than throwing. Writing or reading before open, or after close, returns -1 because the
 * NullPointerException is caught. Neither baudRate nor the Context is used.
 */
package com.pax.poslink.usb;

import android.content.Context;

import com.pax.poslink.ASerialPort;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Serial port of the terminal's own UART, used through its device file (for example
 * /dev/ttyS1). The line speed is the one the port is set to; it is not changed here.
 */
public class serialPort_Android extends ASerialPort {
    private FileInputStream in;
    private FileOutputStream out;

    public serialPort_Android(Context context) {
    }

    @Override
    public int open(String comBase, String baudRate) {
        try {
            in = new FileInputStream(comBase);
            out = new FileOutputStream(comBase);
            return 0;
        } catch (IOException | SecurityException e) {
            // Closes the input stream if only it was opened and leaves both fields null.
            close();
            return -1;
        }
    }

    @Override
    public void close() {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException ignored) {
        }
        in = null;
        out = null;
    }

    @Override
    public int writeData(String wrBuf) {
        try {
            out.write(wrBuf.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // Returns the number of chars written, which equals the number of bytes under
            // ISO-8859-1.
            return wrBuf.length();
        } catch (IOException | NullPointerException e) {
            return -1;
        }
    }

    @Override
    public int readData(byte[] rdBuf, int rdBufLen) {
        try {
            int available = in.available();
            // Reads only what available() reports, so the call does not block and a return of 0
            // means nothing is ready yet.
            return available > 0 ? in.read(rdBuf, 0, Math.min(available, rdBufLen)) : 0;
        } catch (IOException | NullPointerException e) {
            return -1;
        }
    }

    @Override
    public void reset() {
        try {
            if (in != null) {
                // Discards the bytes that are already waiting to be read.
                in.skip(in.available());
            }
        } catch (IOException ignored) {
        }
    }
}
