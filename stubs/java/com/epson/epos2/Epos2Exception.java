// Stand-in for the Epson ePOS2 SDK (com.epson.epos2), which the registry does not serve: a
// receipt printer SDK. Its error, with the SDK's status code.
package com.epson.epos2;

public class Epos2Exception extends Exception {
    public static final int ERR_PARAM = 1;
    public static final int ERR_CONNECT = 2;
    public static final int ERR_ILLEGAL = 5;
    public static final int ERR_PROCESSING = 6;
    public static final int ERR_FAILURE = 255;

    private final int mErrorStatus;

    public Epos2Exception(int errorStatus) {
        super("Epos2 error " + errorStatus);
        mErrorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return mErrorStatus;
    }
}
