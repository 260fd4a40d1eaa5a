/*
 * Wraps an EBaseSystemException constant in a checked exception under module "BaseSystem", copying
 * the constant's code and English message.
 */
package com.pax.poslink.exceptions;

public class BaseSystemException extends PGeneralException {
    private static final String MODULE = "BaseSystem";

    public BaseSystemException(EBaseSystemException eBaseSystemException){
        super(MODULE,eBaseSystemException.getErrCodeFromBasement(),eBaseSystemException.getErrMsg());
    }
}
