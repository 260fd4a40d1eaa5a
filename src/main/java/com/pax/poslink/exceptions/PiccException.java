/*
 * Builds PICC-module exceptions from an EPiccException constant, or from a code string converted
 * by HexUtil.parseIntSafe plus free message text.
 */
package com.pax.poslink.exceptions;

import com.pax.poslink.internal.util.HexUtil;

public class PiccException extends PGeneralException{
    public PiccException(EPiccException ePiccException) {
        super("PICC", ePiccException.getErrCodeFromBasement(), ePiccException.getErrMsg());
    }

    public PiccException(String errCode, String errMsg){
        super("PICC", HexUtil.parseIntSafe(errCode),errMsg);
    }
}
