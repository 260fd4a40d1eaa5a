/*
 * Fixed catalogue of ICC error codes with display messages; PaxIccException turns a constant into
 * an exception that carries its code and text.
 */
package com.pax.poslink.exceptions;

/**
 * ICC (contact card) error codes; the code is the one the card reader reports.
 */
public enum EIccPaxException {
    /**
     * Codes do not follow declaration order and include a negative value (-2), so identify errors
     * by getErrCode rather than by ordinal.
     */
    DEVICES_ERR_UNEXPECTED(97, "UNEXPECTED ERROR"),
    DEVICES_ERR_INVALID_ARGUMENT(98, "INVALID ARGUMENT ERROR"),
    DEVICES_ERR_CONNECT(99, "CONNECT ERROR"),
    DEVICES_ERR_NO_SUPPORT(100, "NOT SUPPORT"),
    DEVICES_ERR_NO_PERMISSION(101, "NO PERMISSION ERROR"),
    ERROR_DISABLED(102, "DISABLED"),
    /**
     * There is no reverse lookup here from a reported code to its constant.
     */
    ICC_ERR_TIMEOUT(1, "TIMEOUT"),
    ICC_ERR_PARITY(3, "PARITY ERROR"),
    ICC_ERR_CHANNEL(4, "CHANNEL ERROR"),
    ICC_ERR_DATA_LEN(5, "DATA LENGTH ERROR"),
    ICC_ERR_PROTOCOL(6, "PROTOCOL ERROR"),
    ICC_ERR_NO_RESET(7, "CARD NOT RESET"),
    ICC_ERR_PULLOUT_CARD(-2, "CARD PULLED OUT");

    private final int errCode;
    private final String errMsg;

    EIccPaxException(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
