/*
 * Fixes the charset for converting between bytes and strings on channels.
 */
package com.pax.poscomm.constant;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character sets of the channels: messages map one char to one byte.
 */
public class CommConst {
    /**
     * ISO-8859-1 maps each byte 0 to 255 to the char with the same value and back, so byte to
     * String to byte returns the original bytes.
     */
    public static final Charset BYTE_TO_STRING_CHARSET = StandardCharsets.ISO_8859_1;
    public static final Charset SEND_BYTE_TO_STRING_CHARSET = StandardCharsets.ISO_8859_1;
}
