/*
 * Collects reads from an executor until one terminal message is complete or an overall deadline
 * passes. The text is kept as ISO-8859-1 so each byte maps to one char. isComplete decides after
 * every read whether a single control byte or a whole STX...ETX LRC frame has arrived. Any noise
 * before the STX is then dropped before the message is appended to the caller's buffer.
 */
package com.pax.poslink.usb;

import com.pax.poslink.POSLinkCommon;

import java.nio.charset.StandardCharsets;

/**
 * Reads one terminal message from a link: a frame STX ... ETX LRC, or a single control byte
 * (ACK, NAK, EOT).
 */
public class RecvHandler {

    /**
     * Appends the message to buffer; returns its length, -1 on a read error, -2 on timeout.
     */
    public static int doRecv(StringBuffer buffer, int timeout, RecvHandlerExecutor executor) {
        StringBuilder got = new StringBuilder();
        byte[] data = new byte[4096];
        // A negative timeout counts as 0, which returns -2 at the first check.
        long end = System.currentTimeMillis() + Math.max(timeout, 0);
        while (!isComplete(got)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return -2;
            }
            // Each read waits for at most 1000 ms or the time left, whichever is smaller, so the
            // deadline is checked at least once a second. A read that returns 0 simply loops
            // again.
            int n = executor.onDoRecv(data, data.length, (int) Math.min(left, 1000));
            if (n < 0) {
                return -1;
            }
            got.append(new String(data, 0, n, StandardCharsets.ISO_8859_1));
        }
        // Bytes before the STX, such as an ACK read together with the frame, are not handed on.
        int stx = got.indexOf(String.valueOf(POSLinkCommon.STX));
        if (stx > 0) {
            got.delete(0, stx);
        }
        buffer.append(got);
        return got.length();
    }

    /**
     * A single ACK, NAK or EOT byte is a complete message, but any other single byte waits for
     * more. Otherwise the buffer needs an STX with at least three chars from it and ETX as the
     * second-to-last char, so that the last char is the LRC. For example, STX 'A' ETX LRC has
     * length 4 with ETX at index 2, so it is complete.
     */
    private static boolean isComplete(StringBuilder msg) {
        if (msg.length() == 1) {
            char c = msg.charAt(0);
            return c == 0x06 || c == 0x15 || c == 0x04;
        }
        int stx = msg.indexOf(String.valueOf(POSLinkCommon.STX));
        return stx >= 0 && msg.length() - stx >= 3 && msg.charAt(msg.length() - 2) == 0x03;
    }
}
