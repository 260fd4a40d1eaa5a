/*
 * Makes standard padded Base64 with no line breaks, copying the chosen byte range into a private
 * array first.
 */
package com.pax.poscomm.utils;

/**
 * Base64 text of bytes, in one line.
 */
public class BASE64Encoder {

    public static String encode(byte[] data) {
        return encode(data, 0, data.length);
    }

    public static String encode(byte[] data, int offset, int length) {
        // A zero or negative length returns an empty string before the offset is ever used.
        if (length <= 0) {
            return "";
        }
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        return java.util.Base64.getEncoder().encodeToString(part);
    }
}
