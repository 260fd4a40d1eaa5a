/*
 * Signals communication failures under module name COMM, mapping the codes -1, -2 and -3 to fixed
 * messages. These codes reuse values also used by PrintException, so the module name tells them
 * apart.
 */
package com.pax.gl.extprinter.exception;

import java.util.HashMap;

public class CommException extends ModuleException {

    public static final int ERR_CONN = -1;
    public static final int ERR_SEND = -2;
    public static final int ERR_RECV = -3;

    private static final String MODULE = "COMM";
    private static HashMap<Integer, String> commErrMap = new HashMap<>();

    static {
        commErrMap.put(ERR_CONN, "connect error");
        commErrMap.put(ERR_SEND, "send error");
        commErrMap.put(ERR_RECV, "recv error");
    }

    private String errMsg = "";

    public CommException(int errCode) {
        super(MODULE, errCode, commErrMap.get(errCode));
    }

    public CommException(int errCode, String detail, Throwable cause) {
        super(MODULE, errCode, commErrMap.get(errCode), detail, cause);
    }

    public CommException(int errCode, Throwable cause) {
        super(MODULE, errCode, commErrMap.get(errCode), cause);
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        // Looks the message up on each call; a code outside the map gives null.
        return commErrMap.get(errCode);
    }

}
