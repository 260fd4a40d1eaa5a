/*
 * Checked exception with a fixed message, used when several installed payment apps offer the
 * service and none can be picked.
 */
package com.pax.poslink.aidl;

/**
 * More than one payment app offers the POSLink service, so none can be chosen.
 */
public class MultipleBroadposException extends Exception {

    public MultipleBroadposException() {
        super("More than one BroadPOS application is installed");
    }
}
