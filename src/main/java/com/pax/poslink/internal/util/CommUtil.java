/*
 * Converts a string to ISO-8859-1 bytes, one per char; any char above 0xFF becomes '?'.
 */
package com.pax.poslink.internal.util;

import java.io.IOException;

/**
 * The byte form of a message: one byte per char (ISO-8859-1), as the receivers read it back.
 */
public class CommUtil {

    public static byte[] getSendBuf(String data) throws IOException {
        return data.getBytes("ISO-8859-1");
    }
}
