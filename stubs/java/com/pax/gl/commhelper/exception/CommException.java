package com.pax.gl.commhelper.exception;

/**
 * Stand-in for the PAX GL comm library (not served): a failed link operation with its error code.
 */
public class CommException extends Exception {
    private final int errCode;

    public CommException(int errCode) {
        super("comm error " + errCode);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
