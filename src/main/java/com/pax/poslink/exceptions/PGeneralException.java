/*
 * Checked exception base that stores a module name, numeric code and message, and builds the
 * Throwable text as module#code(message), optionally followed by [detail] and a cause.
 */
package com.pax.poslink.exceptions;

public abstract class PGeneralException extends Exception {
    /**
     * Each of the four constructors overwrites these initial values, so a null argument leaves the
     * field null.
     */
    private String errModule = "";
    private String errMsg = "";
    private int errCode;

    public PGeneralException(String m, int c, String msg) {
        // For example ("PICC", 3, "NOT DETECT CARD") gives the message PICC#3(NOT DETECT CARD); a
        // null msg appears as the text null.
        super(m + "#" + c + "(" + msg + ")");
        errModule = m;
        errCode = c;
        errMsg = msg;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrModule() {
        return errModule;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * detailedMsg only reaches getMessage(), in brackets after the main text; getErrMsg still
     * returns msg without it.
     */
    public PGeneralException(String m, int c, String msg, String detailedMsg) {
        super(m + "#" + c + "(" + msg + ")" + "[" + detailedMsg + "]");
        errModule = m;
        errCode = c;
        errMsg = msg;
    }

    public PGeneralException(String m, int c, String msg, Throwable cause) {
        super(m + "#" + c + "(" + msg + ")", cause);
        errModule = m;
        errCode = c;
        errMsg = msg;
    }

    public PGeneralException(String m, int c, String msg, String detailedMsg, Throwable cause) {
        super(m + "#" + c + "(" + msg + ")" + "[" + detailedMsg + "]", cause);
        errModule = m;
        errCode = c;
        errMsg = msg;
    }
}
