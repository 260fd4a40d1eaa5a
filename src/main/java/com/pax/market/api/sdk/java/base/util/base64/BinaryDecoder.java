/*
 * Contract for decoders that turn one byte array into another.
 */
package com.pax.market.api.sdk.java.base.util.base64;

public interface BinaryDecoder extends Decoder {
    byte[] decode(final byte[] source)
            throws DecoderException;
}
