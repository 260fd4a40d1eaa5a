/*
 * A checked exception that carries only a message. The bitmap converter declares it in its throws
 * clause.
 */
package com.pax.poslink.print;

/**
 * Print data that cannot be turned into an image.
 */
public class PrintDataException extends Exception {

    public PrintDataException(String message) {
        super(message);
    }
}
