/*
 * Wraps an EScannerHwException constant in a checked exception under module "SCANNERHW", copying
 * its code and message.
 */
package com.pax.poslink.exceptions;

public class PaxScannerHwException extends PGeneralException {
    private static final String MODULE = "SCANNERHW";

    public PaxScannerHwException(EScannerHwException eScannerHwException ){
        super(MODULE,eScannerHwException.getErrCodeFromBasement(),eScannerHwException.getErrMsg());
    }
}
