/*
 * Checked exception carrying only a message, thrown when decoding a source fails.
 */
package com.pax.market.api.sdk.java.base.util.base64;

public class DecoderException extends Exception {

    private static final long serialVersionUID = 7623166766451083981L;

    public DecoderException(String message) {
        super(message);
    }
}
