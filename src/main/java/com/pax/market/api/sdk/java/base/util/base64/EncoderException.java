/*
 * Checked exception carrying only a message, thrown when encoding a source fails.
 */
package com.pax.market.api.sdk.java.base.util.base64;

public class EncoderException extends Exception {

    private static final long serialVersionUID = -4119445989502658917L;

    public EncoderException(String message) {
        super(message);
    }
}
