package com.pax.poslink.internal.util;

import java.nio.charset.StandardCharsets;

/**
 * The byte form of a message: one byte per char (ISO-8859-1), as the receivers read it back.
 */
public class CommUtil {

    public static byte[] getSendBuf(String data) {
        return data.getBytes(StandardCharsets.ISO_8859_1);
    }
}
