/*
 * Signals printer-side failures under module name PRINT, translating eleven negative codes from -1
 * to -11 into fixed messages through a static map filled once when the class loads. Each
 * constructor looks the code up, passes the text to ModuleException for the exception message and
 * also keeps it for getErrMsg. For example, new PrintException(ERR_PRINTER_BUSY) has the message
 * "PRINT#-10(printer is busy)".
 */
package com.pax.gl.extprinter.exception;

import java.util.HashMap;

public class PrintException extends ModuleException {

    public static final int ERR_UNKNOWN = -1;
    public static final int ERR_ARG = -2;
    public static final int ERR_PROTO_PACKAGE_TOO_LONG = -3;
    public static final int ERR_NOT_PRINT_COMPLETELY = -4;
    public static final int ERR_OUT_OF_PAPER = -5;
    public static final int ERR_DATA_FORMAT = -6;
    public static final int ERR_PRINTER_OVERHEAT = -7;
    public static final int ERR_PRINTER_FAULT = -8;
    public static final int ERR_PRINTER_VOLTAGE_LOW = -9;
    public static final int ERR_PRINTER_BUSY = -10;
    public static final int ERR_PRINTER_NOT_LOAD_FONT_LIBRARY = -11;

    private static final String MODULE = "PRINT";

    /**
     * A code with no entry maps to null, which then appears as "(null)" in the message and as the
     * returned error message.
     */
    private static HashMap<Integer, String> printErrMap = new HashMap<>();

    static {
        printErrMap.put(ERR_UNKNOWN, "unknown error");
        printErrMap.put(ERR_ARG, "invalid argument");
        printErrMap.put(ERR_PROTO_PACKAGE_TOO_LONG, "data length too long");
        printErrMap.put(ERR_NOT_PRINT_COMPLETELY, "not print completely");
        printErrMap.put(ERR_OUT_OF_PAPER, "printer out of paper");
        printErrMap.put(ERR_DATA_FORMAT, "data format error");
        printErrMap.put(ERR_PRINTER_OVERHEAT, "printer overheating");
        printErrMap.put(ERR_PRINTER_FAULT, "printer fault");
        printErrMap.put(ERR_PRINTER_VOLTAGE_LOW, "printer voltage low");
        printErrMap.put(ERR_PRINTER_BUSY, "printer is busy");
        printErrMap.put(ERR_PRINTER_NOT_LOAD_FONT_LIBRARY, "printer not load font library");
	}

    private String errMsg = "";

    public PrintException(int errCode) {
        super(MODULE, errCode, printErrMap.get(errCode));
        errMsg = printErrMap.get(errCode);
    }

    /**
     * The detail is added to the message in brackets; the cause is kept as the Throwable cause.
     */
    public PrintException(int errCode, String detail, Throwable cause) {
        super(MODULE, errCode, printErrMap.get(errCode), detail, cause);
        errMsg = printErrMap.get(errCode);
    }

    public PrintException(int errCode, Throwable cause) {
        super(MODULE, errCode, printErrMap.get(errCode), cause);
        errMsg = printErrMap.get(errCode);
    }

    public int getErrCode() {
        return errCode;
    }

    /**
     * Returns the text saved at construction rather than a fresh lookup.
     */
    public String getErrMsg() {
        return errMsg;
    }

}
