package com.pax.poslink.peripheries;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.gl.extprinter.entity.BitmapLine;
import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.exception.CommException;
import com.pax.gl.extprinter.exception.PrintException;
import com.pax.gl.extprinter.impl.GLExtPrinter;
import com.pax.gl.extprinter.inf.ICommListener;
import com.pax.gl.extprinter.inf.IExtPrinter;
import com.pax.poslink.print.PrintDataConverter;
import com.pax.poslink.print.PrintDataException;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * POSLinkAndroid communication object to handle Bluetooth printer commands.
 * 
 * <pre>
 * Under normal circumstances, this class is used as following:
 *  1.  Create an instance of POSLinkBluetoothPrinter.  There can only be one
 *      and it can be retrieved through the getInstance() method.
 *  2.  Call the print() method for the value to be printed.
 * </pre>
 */
public class POSLinkBluetoothPrinter {
    private Typeface typeface;
    private String macAddress;
    private Context context;

    /**
     * A single worker thread means print jobs and gray-level changes run one at a time in
     * submission order, so two jobs never share the connection at once.
     */
    private ExecutorService printExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setName("POSLinkPrintThread");
            return thread;
        }
    });

    // Maps printer and connection error codes to result codes
    private static final Map<Integer, String> errorCodes = new HashMap<Integer, String>(11) {
        {
            put(0, "000000");
            put(-2, "209912");
            put(-6, "209905");
            put(-4, "209909");
            put(-5, "209904");
            put(-10, "209903");
            put(-11, "209910");
            put(-7, "209907");
            put(-9, "209908");
            put(-3, "209911");
            put(-1, "199999");
            put(1, "201001");
            put(2, "201002");
            put(3, "201003");
        }
    };

    private static POSLinkBluetoothPrinter instance;

    private static IComm comm;

    private static IExtPrinter extPrinter;

    private POSLinkBluetoothPrinter(Context context) {
        this.context = context;
        // macAddress is still null here, so this first connection object has no address; print()
        // rejects jobs until setMacAddress supplies a valid one.
        comm = PaxGLComm.getInstance(context.getApplicationContext()).createBt(macAddress);

        // The printer library is looked up by name first; if it cannot be loaded, extPrinter stays
        // null and printBitmap and setGray report that the library is missing instead of printing.
        if (findExtPrinterClass() != null) {
            // 383 is the printable width in dots, the same width used to render text and to align
            // bitmaps in the print methods.
            extPrinter = GLExtPrinter.createEscPosPrinter(createCommListener(), 383);
        }
    }

    /**
     * Returns an instance of this class, and if one does not exist create a new instance.
     *
     * @param context Activity Context
     * @return {@link POSLinkBluetoothPrinter}
     */
    public static synchronized POSLinkBluetoothPrinter getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton never holds on to an
            // Activity; later calls ignore their context argument.
            instance = new POSLinkBluetoothPrinter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Cuts the paper, connecting to the printer first if needed.
     *
     * @param cutterMode cutter mode passed to the printer
     * @return 0 on success, -1 on failure
     */
    public int cutPaper(int cutterMode) {
        LogStaticWrapper.getLog().v("cutPaper:" + cutterMode);

        try {
            if (!ensureConnected(null)) {
                LogStaticWrapper.getLog().e("cut paper fail:");
                return -1;
            }

            extPrinter.cutPaper(cutterMode);
            LogStaticWrapper.getLog().e("cut paper success:");
            return 0;

        } catch (CommException e) {
            e.printStackTrace();
        } catch (PrintException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void disconnectPrinter() {
        try {
            // Only a live connection is torn down; pending receives are cancelled before
            // disconnecting so a blocked read does not outlast the link.
            if (comm != null && Objects.equals(IComm.EConnectStatus.CONNECTED, Objects.requireNonNull(comm).getConnectStatus())) {
                LogStaticWrapper.getLog().v("Disconnect BlueToothPrinter...");
                comm.cancelRecv();
                comm.disconnect();
            }
        } catch (com.pax.gl.commhelper.exception.CommException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * Feeds paper, connecting to the printer first if needed.
     *
     * @param mLine amount of paper to feed
     */
    public void feedPaper(int mLine) {
        LogStaticWrapper.getLog().v("feedPaper:" + mLine);
        try {
            if (!ensureConnected(null)) {
                LogStaticWrapper.getLog().e("feed paper fail:");
                return;
            }

            extPrinter.feedPaper(mLine);
            LogStaticWrapper.getLog().v("feed paper success");

        } catch (CommException e) {
            e.printStackTrace();
        } catch (PrintException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints a format printing String asynchronously without cutting the paper.
     *
     * @param formatPrintStr a format printing String.
     * @param listener       {@link POSLinkPrinter.PrintListener}
     */

    public void print(String formatPrintStr, POSLinkPrinter.PrintListener listener) {
        print(formatPrintStr, -1, listener);
    }

    /**
     * Prints a format printing String asynchronously. The string is converted to a bitmap
     * using the set typeface before printing.
     *
     * @param formatPrintStr a format printing String.
     * @param cutterMode     0 or 1 to cut the paper after a successful print, other values do not cut
     * @param listener       {@link POSLinkPrinter.PrintListener}
     */
    public void print(final String formatPrintStr, final int cutterMode, final POSLinkPrinter.PrintListener listener) {
        // Checks run in this order: empty string, then missing connection object, then address
        // format, then adapter presence and state. Each failure is reported on the caller's thread
        // and nothing is queued.
        if (TextUtils.isEmpty(formatPrintStr)) {
            listener.onError(new ProcessResult("209912", "Illegal Argument: Print string is empty"));
            return;
        } else if (comm == null) {
            listener.onError(new ProcessResult("209912", ": Please set mac address!"));
            return;
        } else if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            listener.onError(new ProcessResult("209912", macAddress + " is not a valid Bluetooth address"));
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            listener.onError(new ProcessResult("201001", "Bluetooth is not available!"));
            return;
        } else if (!bluetoothAdapter.isEnabled()) {
            listener.onError(new ProcessResult("201001", "Please turn on Bluetooth!"));
            return;
        }

        printExecutor.execute(new Runnable() {
            public void run() {
                // When the connection fails, ensureConnected has already told the listener with
                // 201001, so nothing more is reported here.
                if (ensureConnected(listener)) {
                    LogStaticWrapper.getLog().v("formatPrintStr len:" + formatPrintStr.length() + "; cutMode:"
                            + cutterMode + " MacAddress:" + macAddress);

                    try {
                        // The markup is parsed and drawn into a bitmap 383 dots wide using the
                        // typeface set at the time the job runs, not when it was queued.
                        Bitmap bitmap = PrintDataConverter.convertPrintDataToBitmap(context,
                                PrintDataConverter.parse(formatPrintStr), 383, typeface);
                        printBitmap(bitmap, cutterMode, listener);
                    } catch (PrintDataException e) {
                        LogStaticWrapper.getLog().exceptionLog(e);
                        listener.onError(new ProcessResult("209918"));
                    } catch (PrintDataConverter.BarcodeParser.BarcodeFormatException e) {
                        LogStaticWrapper.getLog().exceptionLog(e);
                        listener.onError(new ProcessResult("209918"));
                    }
                }
            }
        });
    }

    /**
     * A code missing from the table, such as a PrintException code outside it, gives the fixed
     * text "Printer Error", which is then passed on as the error result.
     */
    private String getErrorMessage(int errorCode) {
        String errMessage;
        if (errorCodes.containsKey(errorCode)) {
            errMessage = errorCodes.get(errorCode);
        } else {
            LogStaticWrapper.getLog().e("Print Error:" + errorCode);
            errMessage = "Printer Error";
        }

        if (!"000000".equals(errMessage)) {
            LogStaticWrapper.getLog().e("Print Error:" + errMessage);
        }

        return errMessage;
    }

    /**
     * Prints a bitmap on the already connected printer, then cuts the paper if requested and
     * reports the result to the listener.
     *
     * @param bitmap  Bitmap to print
     * @param cutMode 0 or 1 to cut the paper after a successful print, other values do not cut
     * @param listener {@link POSLinkPrinter.PrintListener}
     */
    private void printBitmap(Bitmap bitmap, int cutMode, POSLinkPrinter.PrintListener listener) {
        if (extPrinter == null) {
            listener.onError(new ProcessResult("201001", "Please add the GLExtPrinter library"));
        } else {
            LogStaticWrapper.getLog().v("Start Print: w=" + bitmap.getWidth() + ", h=" + bitmap.getHeight()
                    + "; CutMode:" + cutMode + " MacAddress:" + macAddress);
            // A reset failure is ignored, so printing still goes ahead even if the reset did not
            // reach the printer.
            resetPrinter();
            String errMessage;
            int errCode = printBitmapLine(bitmap);
            errMessage = getErrorMessage(errCode);

            if ("000000".equals(errMessage)) {
                LogStaticWrapper.getLog().v("Print Success...");
                // The cut only happens after a successful print; its own failure is logged and
                // does not change the success reported to the listener.
                if(cutMode == 0 || cutMode == 1) {
                    cutPaper(cutMode);
                }
                listener.onSuccess();
            } else {
                listener.onError(new ProcessResult(errMessage));
            }
        }
    }

    private boolean ensureConnected(POSLinkPrinter.PrintListener listener) {
        // Throws NullPointerException if comm is null; the public print paths check comm first,
        // but cutPaper, feedPaper and setGray do not.
        if (!Objects.equals(IComm.EConnectStatus.CONNECTED, Objects.requireNonNull(comm).getConnectStatus())) {
            try {
                LogStaticWrapper.getLog().v("Connect BlueToothPrinter...");
                comm.reset();
                // Each connect attempt waits at most 10000 ms before it fails with a
                // CommException.
                comm.setConnectTimeout(10000);
                comm.connect();
                LogStaticWrapper.getLog().v("Connect Success...");
            } catch (com.pax.gl.commhelper.exception.CommException e) {
                // A null listener is allowed, so direct calls such as cutPaper and feedPaper only
                // get the false result.
                if (listener != null) {
                    listener.onError(new ProcessResult("201001"));
                }
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Prints a bitmap asynchronously without cutting the paper.
     *
     * @param bitmap   Bitmap to print
     * @param listener {@link POSLinkPrinter.PrintListener}
     */
    public void print(Bitmap bitmap, POSLinkPrinter.PrintListener listener) {
        print(bitmap, -1, listener, 0);
    }

    /**
     * Prints a bitmap asynchronously with the given alignment, without cutting the paper.
     *
     * @param bitmap   Bitmap to print
     * @param listener {@link POSLinkPrinter.PrintListener}
     * @param gravity  1 to center the bitmap, 2 to align it right, other values leave it unchanged
     */
    public void print(Bitmap bitmap, POSLinkPrinter.PrintListener listener, int gravity) {
        print(bitmap, -1, listener, gravity);
    }

    public void print(Bitmap bitmap, int cutterMode, POSLinkPrinter.PrintListener listener, int gravity) {
        if (bitmap == null) {
            listener.onError(new ProcessResult("209912", "Illegal Argument: Print bitmap is null"));
            return;
        }

        // Alignment pads the bitmap out to the 383-dot print width; any other gravity passes the
        // bitmap through unchanged.
        switch (gravity) {
            case 1:
                bitmap = POSLinkPrinter.centerBitmapOnWidth(bitmap, 383);
                break;
            case 2:
                bitmap = POSLinkPrinter.alignBitmapRight(bitmap, 383);
                break;
            default:
                break;
        }
        print(bitmap, cutterMode, listener);
    }

    /**
     * Prints a bitmap asynchronously, cutting the paper afterwards if requested.
     *
     * @param bitmap   Bitmap to print
     * @param cutMode  0 or 1 to cut the paper after a successful print, other values do not cut
     * @param listener {@link POSLinkPrinter.PrintListener}
     */
    public void print(final Bitmap bitmap, final int cutMode, final POSLinkPrinter.PrintListener listener) {
        // Unlike the string version, this does not reject an empty input; it only requires a
        // non-null bitmap before the same connection and adapter checks.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bitmap == null) {
            listener.onError(new ProcessResult("209912", "Illegal Argument: Print bitmap is null"));
            return;
        } else if (comm == null) {
            listener.onError(new ProcessResult("209912", ": Please set mac address!"));
            return;
        } else if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            listener.onError(new ProcessResult("209912", macAddress + " is not a valid Bluetooth address"));
            return;
        }

        if (bluetoothAdapter == null) {
            listener.onError(new ProcessResult("201001", "Bluetooth is not available!"));
            return;
        } else if (!bluetoothAdapter.isEnabled()) {
            listener.onError(new ProcessResult("201001", "Please turn on Bluetooth!"));
            return;
        }

        printExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!ensureConnected(listener)) {
                    return;
                }
                printBitmap(bitmap, cutMode, listener);
            }
        });
    }

    /**
     * Sets the Bluetooth mac address of the printer. If it differs from the current one, the
     * printer is disconnected and a new Bluetooth connection object is created.
     */
    public POSLinkBluetoothPrinter setMacAddress(String macAddr) {
        // An empty address or the current address is ignored, so the existing connection is kept.
        // A new address first closes the old link, then replaces the shared connection object.
        if (!TextUtils.isEmpty(macAddr) && !macAddr.equals(macAddress)) {
            disconnectPrinter();
            this.macAddress = macAddr;
            comm = PaxGLComm.getInstance(context.getApplicationContext()).createBt(macAddr);
        }
        return this;
    }

    public void setTypeFace(Typeface face) {
        typeface = face;
    }

    /**
     * Returns the Class object, or null when the class cannot be found; the constructor only
     * checks this against null.
     */
    private Object findExtPrinterClass() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return loader.loadClass("com.pax.gl.extprinter.impl.GLExtPrinter");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void resetPrinter() {
        try {
            extPrinter.reset();
        } catch (CommException | PrintException e) {
            // do nothing.
        }
    }

    private int printBitmapLine(Bitmap bitmap) {
        int ret;
        try {
            // The bitmap is always sent left aligned because any alignment was already applied by
            // padding it to 383 dots.
            extPrinter.print(new BitmapLine(bitmap, EAlign.LEFT));
            // Feeds 175 after every bitmap. This goes through feedPaper, which handles its own
            // errors, so a feed failure does not change the result.
            feedPaper(175);
            ret = 0;
        } catch (CommException e) {
            // Transport errors -1, -2 and -3 become 1, 2 and 3 so they look up the 2010xx results;
            // any other code becomes -1, which maps to 199999.
            ret = mapCommErrorCode(e.getErrCode());
        } catch (PrintException e) {
            ret = e.getErrCode();
        }
        return ret;
    }

    private int mapCommErrorCode(int errCode) {
        switch (errCode) {
            case -1:
                return 1;

            case -2:
                return 2;

            case -3:
                return 3;

            default:
                return -1;
        }
    }

    private ICommListener createCommListener() {
        return new ICommListener() {
            @Override
            public byte[] onRecv(int timeoutMs) throws CommException {
                byte[] data = new byte[0];
                if (comm != null) {
                    try {
                        // Reads a single byte and ignores timeoutMs; if comm is null an empty
                        // array is returned instead of throwing.
                        data = comm.recv(1);
                    } catch (com.pax.gl.commhelper.exception.CommException e) {
                        e.printStackTrace();
                        // Receive failures are passed on as code -3 and send failures as -2, which
                        // mapCommErrorCode turns into 3 and 2.
                        throw new CommException(-3);
                    }
                }
                return data;
            }

            @Override
            public void onReset() {
                comm.reset();
            }

            @Override
            public void onSend(byte[] data) throws CommException {
                if (comm != null) {
                    try {
                        comm.send(data);
                    } catch (com.pax.gl.commhelper.exception.CommException e) {
                        e.printStackTrace();
                        throw new CommException(-2);
                    }
                }
            }
        };
    }

    /**
     * Sets the gray level of the printer asynchronously.
     *
     * @param gray gray level
     */
    public void setGray(final int gray){
        LogStaticWrapper.getLog().v("Grey:" + gray);
        // Runs on the print thread, so the new gray level only takes effect after every print job
        // queued before it.
        printExecutor.execute(new Runnable() {
            @Override public void run() {
                try {
                    if (!ensureConnected(null)) {
                        LogStaticWrapper.getLog().e("setGray fail: Bluetooth connection failed");
                        return;
                    }
                    if(extPrinter == null){
                        LogStaticWrapper.getLog().e("setGray fail: Please add the GLExtPrinter library.");
                        return;
                    }
                    extPrinter.setGrayLevel(gray);

                } catch (CommException e) {
                    e.printStackTrace();
                    LogStaticWrapper.getLog().exceptionLog(e);

                } catch (PrintException e) {
                    e.printStackTrace();
                    LogStaticWrapper.getLog().exceptionLog(e);
                }
            }
        });
    }
}
