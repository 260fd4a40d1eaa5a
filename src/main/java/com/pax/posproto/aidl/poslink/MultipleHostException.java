/*
 * Checked exception with a fixed message, thrown when several host packages qualify.
 */
package com.pax.posproto.aidl.poslink;

public class MultipleHostException extends Exception {
    public MultipleHostException() {
        super("Multiple Host Found");
    }

}
