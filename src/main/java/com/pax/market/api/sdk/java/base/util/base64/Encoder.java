/*
 * Generic encoding contract over Object; failures surface as EncoderException.
 */
package com.pax.market.api.sdk.java.base.util.base64;

public interface Encoder {
    Object encode(final Object source)
            throws EncoderException;
}
