/*
 * Base64 helpers built on java.util.Base64. encodeToString chooses between a plain encoder and a
 * MIME encoder that breaks lines every 76 characters, depending on the NO_WRAP bit. Decoding
 * always uses the MIME decoder.
 */
package com.pax.poslink.ssl;

import java.nio.charset.StandardCharsets;

/**
 * Base64 with the flag values of android.util.Base64: NO_WRAP (2) leaves out line breaks,
 * DEFAULT (0) breaks lines every 76 chars.
 */
public class Base64 {
    public static final int DEFAULT = 0;
    public static final int NO_WRAP = 2;

    public static byte[] decode(String str, int flags) {
        // The MIME decoder skips line breaks and other characters outside the alphabet, so both
        // wrapped and unwrapped input decode.
        return java.util.Base64.getMimeDecoder().decode(str);
    }

    public static String decodeToString(String str, int flags) {
        // ISO-8859-1 maps each byte to one char of the same value, so the string converts back to
        // exactly the same bytes.
        return new String(decode(str, flags), StandardCharsets.ISO_8859_1);
    }

    public static String encodeToString(byte[] input, int flags) {
        if ((flags & NO_WRAP) != 0) {
            return java.util.Base64.getEncoder().encodeToString(input);
        }
        // DEFAULT output breaks lines with \n every 76 characters and also ends with a \n, even
        // when the input fits on one line.
        return java.util.Base64.getMimeEncoder(76, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(input) + "\n";
    }
}
