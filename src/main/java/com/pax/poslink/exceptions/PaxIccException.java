/*
 * Exception built from an EIccPaxException, passing "ICC", the constant's code and its message to
 * PGeneralException.
 */
package com.pax.poslink.exceptions;

/**
 * A failed ICC (contact card) operation.
 */
public class PaxIccException extends PGeneralException {

    public PaxIccException(EIccPaxException error) {
        super("ICC", error.getErrCode(), error.getErrMsg());
    }
}
