/*
 * Contract for encoders that turn one byte array into another.
 */
package com.pax.market.api.sdk.java.base.util.base64;

public interface BinaryEncoder extends Encoder {
    byte[] encode(final byte[] source)
            throws EncoderException;
}
