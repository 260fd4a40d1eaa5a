/*
 * Drives an ESC/POS style printer through an ICommListener that sends and receives raw bytes.
 * Every public operation is synchronized, and the printing ones wrap their command sends in status
 * checks. getStatus requests a status byte and reads the reply, and checkStatus turns any code
 * other than 0 or 1 into a PrintException. Text and barcode lines are turned into bytes by
 * reusable helper objects and sent from here. Bitmap lines are sent by their own helper, which
 * holds the listener itself.
 */
package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.entity.BarcodeLine;
import com.pax.gl.extprinter.entity.BitmapLine;
import com.pax.gl.extprinter.entity.TextLine;
import com.pax.gl.extprinter.exception.CommException;
import com.pax.gl.extprinter.exception.PrintException;
import com.pax.gl.extprinter.inf.ICommListener;
import com.pax.gl.extprinter.inf.IExtPrinter;
import com.pax.gl.extprinter.inf.ILine;

import java.util.List;

class EscPosPrinter implements IExtPrinter {

    private ICommListener listener = null;
    /**
     * One helper of each kind is created per printer and re-pointed at each line through its
     * setter, so concurrent use relies on the synchronized methods.
     */
    private TextLinePrinter textPrinter = null;
    private BarcodePrintCommand barcodePrinter = null;
    private BitmapPrintCommand bitmapPrinter = null;
    private int width;

    protected EscPosPrinter(ICommListener listener, int width) {
        this.listener = listener;
        this.width = width;
        textPrinter = new TextLinePrinter(width);
        barcodePrinter = new BarcodePrintCommand();
        bitmapPrinter = new BitmapPrintCommand(listener);
    }

    /**
     * Renders each byte as two uppercase hex digits followed by a space, and is used only in debug
     * output; for example {0x1B, 0x4A} gives "1B 4A " with a trailing space.
     */
    private String toHex(byte[] data) {
        char[] hexChars = "0123456789ABCDEF".toCharArray();

        StringBuilder hexStringBuilder = new StringBuilder(data.length * 2);
        for (int j = 0; j < data.length; j++) {
            // Masking with 0xF0 before the unsigned shift keeps negative bytes from
            // sign-extending, so 0xC8 yields index 12, the digit 'C'.
            hexStringBuilder.append(hexChars[(data[j] & 0xF0) >>> 4]);
            hexStringBuilder.append(hexChars[data[j] & 0x0F]);
            hexStringBuilder.append(" ");
        }

        return hexStringBuilder.toString();
    }

    /**
     * Status 0 and 1 only log and return; every other value ends in a PrintException, including
     * the 0xFF that getStatus reports when nothing is read.
     */
    private void checkStatus() throws PrintException, CommException {
        int status = getStatus();
        if (0 == status)
            GLExtPrinterDebug.debug("GLEscPosPrint", "printer is ok");
        else if (1 == status)
            GLExtPrinterDebug.debug("GLEscPosPrint", "printer is busy");
        else if (2 == status) {
            GLExtPrinterDebug.error("GLEscPosPrint", "printer is out of paper");
            throw new PrintException(PrintException.ERR_OUT_OF_PAPER);
        } else if (3 == status) {
            GLExtPrinterDebug.error("GLEscPosPrint", "data format error");
            throw new PrintException(PrintException.ERR_DATA_FORMAT);
        } else if (4 == status) {
            GLExtPrinterDebug.error("GLEscPosPrint", "printer is fault");
            throw new PrintException(PrintException.ERR_PRINTER_FAULT);
        } else if (8 == status) {
            GLExtPrinterDebug.error("GLEscPosPrint", "printer is over heat");
            throw new PrintException(PrintException.ERR_PRINTER_OVERHEAT);
        } else if (9 == status) {
            GLExtPrinterDebug.error("GLEscPosPrint", "printer voltage is low");
            throw new PrintException(PrintException.ERR_PRINTER_VOLTAGE_LOW);
        } else if (240 == status) {
            GLExtPrinterDebug.error("GLEscPosPrint", "not print completely");
            throw new PrintException(PrintException.ERR_NOT_PRINT_COMPLETELY);
        } else if (252 == status) {
            GLExtPrinterDebug.error("GLEscPosPrint", "printer is not load font library");
            throw new PrintException(PrintException.ERR_PRINTER_NOT_LOAD_FONT_LIBRARY);
        } else if (254 == status) {
            GLExtPrinterDebug.error("GLEscPosPrint", "proto package is too long");
            throw new PrintException(PrintException.ERR_PROTO_PACKAGE_TOO_LONG);
        } else {
            GLExtPrinterDebug.error("GLEscPosPrint", "unknown error");
            throw new PrintException(PrintException.ERR_UNKNOWN);
        }

    }

    @Override
    public synchronized void cutPaper(int mode) throws CommException, PrintException {
        checkStatus();
        // Any mode outside 0..1 is logged and replaced by 0 rather than rejected.
        if (mode < 0 || mode > 1) {
            GLExtPrinterDebug.error("GLEscPosPrint", "cut paper mode is " + mode + ", should be 0 or 1");
            mode = 0;
        }
        listener.onSend(EscPosCommands.selectCutMode(mode));
        checkStatus();
        return;
    }

    @Override
    public synchronized void feedPaper(int feedPixel) throws CommException, PrintException {
        checkStatus();
        // A count below 1 is logged and nothing is fed, but the closing status check still runs.
        if (feedPixel < 1) {
            GLExtPrinterDebug.error("GLEscPosPrint", "dots:" + feedPixel + ", should be >= 1");
        } else {
            int nPixels;
            // full 255-dot feeds before the last one, which carries the remainder (1..255)
            int lines = (feedPixel - 1) / 255;
            // For 600 dots, lines is 599/255 = 2 and the remainder is 90, so 255, 255 and 90 are
            // sent; for 510, lines is 1 and the zero remainder becomes 255, giving 255 and 255.
            if (0 == feedPixel % 255) nPixels = 255;
            else nPixels = feedPixel % 255;
            for (int i = 0; i < lines; i ++) {
                GLExtPrinterDebug.debug("GLEscPosPrint", "feed paper cmd is " + toHex(EscPosCommands.printAndFeedPaperDots(255)));
                listener.onSend(EscPosCommands.printAndFeedPaperDots(255));
            }
            GLExtPrinterDebug.debug("GLEscPosPrint", "feed paper cmd is " + toHex(EscPosCommands.printAndFeedPaperDots(nPixels)));
            listener.onSend(EscPosCommands.printAndFeedPaperDots(nPixels));
        }
        checkStatus();
    }

    @Override
    public synchronized int getStatus() throws CommException {

        listener.onReset();
        listener.onSend(EscPosCommands.GET_PRINTER_STATUS);

        byte[] recvData;
        // A reply whose first byte is 0x3C, 0x14 or 0x1C is followed by three more bytes, which
        // are logged as ASB and skipped before the loop reads the next byte. Any other byte is the
        // status itself, returned as 0 to 255.
        while (true) {
            recvData = listener.onRecv(1);
            if (null == recvData) {
                GLExtPrinterDebug.debug("GLEscPosPrint", "no data received for status");
                // A missing or empty reply yields 0xFF, which checkStatus reports as an unknown
                // error.
                return 0xFF;
            }
            if (recvData.length > 0) {
                if ((0x3C == recvData[0]) || (0x14 == recvData[0]) || (0x1C == recvData[0])) {
                    GLExtPrinterDebug.debug("GLEscPosPrint", "" + recvData[0]);
                    final byte[] ASB = listener.onRecv(3);
                    if (ASB == null) {
                        GLExtPrinterDebug.debug("GLEscPosPrint", "no data received for ASB");
                        return 0xFF;
                    }
                    GLExtPrinterDebug.debug("GLEscPosPrint", "" + ASB[0] + " " + ASB[1] + " " + ASB[2]);
                } else {
                    GLExtPrinterDebug.debug("GLEscPosPrint", "result is " + recvData[0]);
                    return 0xFF & recvData[0];
                }
            } else {
                GLExtPrinterDebug.debug("GLEscPosPrint", "no data received");
                return 0xFF;
            }
        }
    }

    @Override
    public synchronized void print(List<ILine> lines) throws CommException, PrintException {
        checkStatus();
        // i counts text and barcode lines since the start or the last bitmap. Starting at 1, a
        // status check happens before the tenth such line, and a bitmap resets i to 0 so the line
        // after it is always checked first. Lines of other ILine types neither print nor change i.
        int i = 1;
        for (ILine line : lines) {
            if (i % 10 == 0) {
                checkStatus();
            }
            if (line instanceof TextLine) {
                listener.onSend(textPrinter.setTextLine((TextLine) line).toBytes());
                listener.onSend(EscPosCommands.LINE_FEED);
                ++i;
            } else if (line instanceof BarcodeLine) {
                listener.onSend(barcodePrinter.setBarcodeLine((BarcodeLine) line).toBytes());
                ++i;
            } else if (line instanceof BitmapLine) {
                i = 0;
                bitmapPrinter.setBitmapLine((BitmapLine) line).printBitmap();
            }

        }
        checkStatus();
    }

    @Override
    public synchronized void reset() throws CommException, PrintException {
        listener.onReset();
        listener.onSend(EscPosCommands.initializePrinter());
        checkStatus();
        return;
    }

    @Override
    public synchronized void setGrayLevel(int level) throws CommException, PrintException {
        listener.onReset();
        // level is reduced to its low byte and placed last in the three-byte command, so 300 is
        // sent as 44.
        byte[] cmd = {0x1B, 0x1B, 0};
        cmd[2] = (byte) (0xFF & level);
        listener.onSend(cmd);
        checkStatus();
    }

    @Override
    public synchronized void print(ILine line) throws CommException, PrintException {
        checkStatus();
        // A null line is rejected only after the first status check; a line of any other ILine
        // type sends nothing but still gets the closing check.
        if (line == null) {
            throw new PrintException(PrintException.ERR_ARG);
        } else if (line instanceof TextLine) {
            listener.onSend(textPrinter.setTextLine((TextLine) line).toBytes());
            listener.onSend(EscPosCommands.LINE_FEED);
        } else if (line instanceof BarcodeLine) {
            listener.onSend(barcodePrinter.setBarcodeLine((BarcodeLine) line).toBytes());
        } else if (line instanceof BitmapLine) {
            bitmapPrinter.setBitmapLine((BitmapLine) line).printBitmap();
        }
        checkStatus();
    }
}
