/*
 * Generic decoding contract over Object; failures surface as DecoderException.
 */
package com.pax.market.api.sdk.java.base.util.base64;

public interface Decoder {
    Object decode(final Object source)
            throws DecoderException;
}
