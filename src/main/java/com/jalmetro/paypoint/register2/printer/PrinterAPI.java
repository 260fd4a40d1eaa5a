/*
 * Builds short ESC/POS command sequences as fresh byte lists for the caller to send. It also sends
 * two requests over the serial port: a line feed, and a paper status query whose one-byte reply is
 * masked to decide whether paper is present.
 */
package com.jalmetro.paypoint.register2.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * ESC/POS commands of the PayPoint printer. The style commands are returned as byte lists for the
 * caller to send; feed and the paper check talk to the printer through the serial port.
 */
public class PrinterAPI {
    /** DLE EOT 4: real-time paper sensor status; bits 5 and 6 set mean the paper is out. */
    private static final byte[] PAPER_STATUS = {0x10, 0x04, 0x04};
    /**
     * A reply of 0x12 masks to 0 and means paper is present; 0x72 or 0x32 mask to non-zero and
     * mean none, so either bit alone counts as out.
     */
    private static final int PAPER_OUT_BITS = 0x60;

    private final SerialPort mSerialPort;

    public PrinterAPI(SerialPort serialPort) {
        mSerialPort = serialPort;
    }

    /** ESC E 1 */
    public ArrayList<Byte> SetBold() {
        return bytes(0x1B, 0x45, 0x01);
    }

    /** ESC E 0 */
    public ArrayList<Byte> SetNormal() {
        return bytes(0x1B, 0x45, 0x00);
    }

    /** ESC a 0 */
    public ArrayList<Byte> AlignLeft() {
        return bytes(0x1B, 0x61, 0x00);
    }

    /** ESC a 1 */
    public ArrayList<Byte> AlignCenter() {
        return bytes(0x1B, 0x61, 0x01);
    }

    /** ESC a 2 */
    public ArrayList<Byte> AlignRight() {
        return bytes(0x1B, 0x61, 0x02);
    }

    /** FS & */
    public ArrayList<Byte> SetChineseMode() {
        return bytes(0x1C, 0x26);
    }

    /** FS . */
    public ArrayList<Byte> CancelChineseMode() {
        return bytes(0x1C, 0x2E);
    }

    /** Feeds one line (LF). */
    public void print_feed() {
        mSerialPort.writePrinter(new byte[]{0x0A}, 1);
    }

    /**
     * Asks the printer for its paper sensor status. The serial port gives no streams, so the
     * request and reply go through the port itself when the streams are null.
     */
    public boolean isPaperAvailable(OutputStream out, InputStream in) throws IOException {
        byte[] reply = new byte[1];
        int read;
        // Both streams must be given; if either is null, the request goes through the serial port
        // instead.
        if (out != null && in != null) {
            out.write(PAPER_STATUS);
            out.flush();
            read = in.read(reply);
        } else {
            // A copy is handed over, so the shared constant stays unchanged whatever the port does
            // with the array it gets.
            mSerialPort.writePrinter(Arrays.copyOf(PAPER_STATUS, PAPER_STATUS.length), PAPER_STATUS.length);
            read = mSerialPort.readPrinter(reply);
        }
        // Covers both -1 at end of stream and 0 bytes read, so a silent printer raises IOException
        // instead of being taken as having paper.
        if (read < 1) {
            throw new IOException("No paper status from the printer");
        }
        return (reply[0] & PAPER_OUT_BITS) == 0;
    }

    /**
     * Narrows each int to a byte, so values above 127 wrap: 0xFF would be stored as -1. SetBold
     * yields [27, 69, 1].
     */
    private static ArrayList<Byte> bytes(int... values) {
        ArrayList<Byte> list = new ArrayList<Byte>();
        for (int value : values) {
            list.add((byte) value);
        }
        return list;
    }
}
