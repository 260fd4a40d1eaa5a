// Stand-in for the Epson ePOS2 SDK (com.epson.epos2), which the registry does not serve: a
// receipt printer SDK. The printer collects ESC/POS commands in a buffer and sends them through
// its port, which is where the device begins: a TCP socket on port 9100 of the host that a
// "TCP:host" target names (e.g. 127.0.0.1); other targets (USB, BT) have no device here.
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.epson.epos2.Epos2Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Printer {
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int PARAM_DEFAULT = -2;
    public static final int MODEL_ANK = 0;
    public static final int CUT_FEED = 1;
    public static final int DRAWER_2PIN = 0;
    public static final int DRAWER_5PIN = 1;
    public static final int CODE_SUCCESS = 0;
    private static final int PORT = 9100;
    private static final int DEFAULT_TIMEOUT = 10000;

    private final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();
    private ReceiveListener mListener;
    private Socket mSocket;
    private int mJobId;

    /**
     * series and lang are ignored here, unlike the SDK, which uses them to pick the printer model
     * and the text language.
     */
    public Printer(int series, int lang, Context context) throws Epos2Exception {
        if (context == null) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
    }

    public synchronized void connect(String target, int timeout) throws Epos2Exception {
        if (mSocket != null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        if (target == null || !target.toUpperCase().startsWith("TCP:")) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
        String host = target.substring(4).split("\\[")[0];
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, PORT), timeout == PARAM_DEFAULT ? DEFAULT_TIMEOUT : timeout);
        } catch (IOException e) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
        mSocket = socket;
    }

    public synchronized void disconnect() throws Epos2Exception {
        if (mSocket == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
        mSocket = null;
    }

    public void beginTransaction() throws Epos2Exception {
        if (mSocket == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
    }

    public void endTransaction() throws Epos2Exception {
        if (mSocket == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        mListener = listener;
    }

    public synchronized void clearCommandBuffer() {
        mBuffer.reset();
    }

    /** Sends the buffer; the listener hears the result on another thread. */
    public synchronized void sendData(int timeout) throws Epos2Exception {
        if (mSocket == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        // The timeout is unused and no status is read from the device: once the write succeeds,
        // the listener always gets CODE_SUCCESS, whereas the SDK reports what the printer
        // returned.
        int code;
        try {
            OutputStream out = mSocket.getOutputStream();
            mBuffer.writeTo(out);
            out.flush();
            mBuffer.reset();
            code = CODE_SUCCESS;
        } catch (IOException e) {
            throw new Epos2Exception(Epos2Exception.ERR_FAILURE);
        }
        final ReceiveListener listener = mListener;
        final String jobId = String.valueOf(++mJobId);
        if (listener != null) {
            new Thread(() -> listener.onPtrReceive(this, code, new PrinterStatusInfo(TRUE), jobId)).start();
        }
    }

    public synchronized void addText(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        mBuffer.write(bytes, 0, bytes.length);
    }

    /** GS ! n, with width and height 1..8. */
    public synchronized void addTextSize(int width, int height) {
        int w = width == PARAM_DEFAULT ? 1 : width;
        int h = height == PARAM_DEFAULT ? 1 : height;
        add(0x1D, 0x21, ((w - 1) << 4) | (h - 1));
    }

    /** GS B (reverse), ESC - (underline), ESC E (emphasis), ESC r (color 1..). */
    public synchronized void addTextStyle(int reverse, int underline, int emphasis, int color) {
        if (reverse != PARAM_DEFAULT) {
            add(0x1D, 0x42, reverse);
        }
        if (underline != PARAM_DEFAULT) {
            add(0x1B, 0x2D, underline);
        }
        if (emphasis != PARAM_DEFAULT) {
            add(0x1B, 0x45, emphasis);
        }
        if (color != PARAM_DEFAULT) {
            add(0x1B, 0x72, Math.max(0, color - 1));
        }
    }

    /** ESC a n: 0 left, 1 center, 2 right. */
    public synchronized void addTextAlign(int align) {
        add(0x1B, 0x61, align == PARAM_DEFAULT ? 0 : align);
    }

    /** ESC d n */
    public synchronized void addFeedLine(int lines) {
        add(0x1B, 0x64, lines);
    }

    /** GS V 66 0: feed to the cutter and cut. */
    public synchronized void addCut(int type) {
        // type is ignored and every cut is a feed and cut, unlike the SDK, which honours the
        // requested cut type.
        add(0x1D, 0x56, 66, 0);
    }

    /** ESC p m t1 t2 */
    public synchronized void addPulse(int drawer, int time) {
        int onTime = time == PARAM_DEFAULT ? 0 : time;
        add(0x1B, 0x70, drawer == DRAWER_5PIN ? 1 : 0, 50 + 50 * onTime, 250);
    }

    /** GS v 0: the given part of the bitmap as a raster image, dark pixels printed. */
    public synchronized void addImage(Bitmap bitmap, int x, int y, int width, int height,
                                      int color, int mode, int halftone, double brightness, int compress) {
        int bytesPerRow = (width + 7) / 8;
        add(0x1D, 0x76, 0x30, 0, bytesPerRow & 0xFF, bytesPerRow >> 8, height & 0xFF, height >> 8);
        for (int row = 0; row < height; row++) {
            byte[] line = new byte[bytesPerRow];
            for (int col = 0; col < width; col++) {
                int pixel = bitmap.getPixel(x + col, y + row);
                // color, mode, halftone, brightness and compress are ignored: each pixel is a
                // plain threshold on this grey level, whereas the SDK applies the requested
                // halftoning and brightness.
                int grey = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                if (Color.alpha(pixel) > 127 && grey < 128) {
                    line[col / 8] |= (byte) (0x80 >> (col % 8));
                }
            }
            mBuffer.write(line, 0, line.length);
        }
    }

    private void add(int... bytes) {
        for (int b : bytes) {
            mBuffer.write(b);
        }
    }
}
