/*
 * Enumerates base-system error conditions, each holding a numeric code and an English message that
 * BaseSystemException reads through the two getters to fill in its own code and text.
 */
package com.pax.poslink.exceptions;

public enum EBaseSystemException {
    // two level
    DEVICES_ERR_UNEXPECTED(97, "unexpected error"),
    DEVICES_ERR_INVALID_ARGUMENT(98, "invalid argument error"),
    DEVICES_ERR_CONNECT(99, "connect error"),
    DEVICES_ERR_NO_SUPPORT(100, "not support error"),
    DEVICES_ERR_NO_PERMISSION(101, "no permission error"),
    ERROR_DISABLED(102, "module disabled"),
    /**
     * Constants are not declared in code order (-1, 3, 4, 5, 2, 6, 7, 16, 1), so ordinal() does
     * not match the code for any constant here; find a constant by comparing
     * getErrCodeFromBasement instead.
     */
    ERROR_CLOCK_CHIP(-1, "ERROR_CLOCK_CHIP"),
    ERROR_DAY(3, "ERROR_DAY"),
    ERROR_HOUR(4, "ERROR_HOUR"),
    ERROR_MIN(5, "ERROR_MIN"),
    ERROR_MONTH(2, "ERROR_MONTH"),
    ERROR_SECOND(6, "ERROR_SECOND"),
    ERROR_TIME_LENGTH(7, "ERROR_TIME_LENGTH"),
    ERROR_WRITE_CSN(16, "ERROR_WRITE_CSN"),
    ERROR_YEAR(1, "ERROR_YEAR");

    private int errCodeFromBasement;
    private String errMsgEn;

    EBaseSystemException(int errCodeFromBasement, String errMsgEn) {
        this.errCodeFromBasement = errCodeFromBasement;
        this.errMsgEn = errMsgEn;
    }

    public int getErrCodeFromBasement() {
        return errCodeFromBasement;
    }

    public String getErrMsg() {
        return errMsgEn;
    }
}
