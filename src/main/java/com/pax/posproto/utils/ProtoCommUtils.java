/*
 * Static readers of raw request text shared by the strategies: LRC verification of classic frames,
 * command name extraction for both protocols, and the classic continuation flag.
 */
package com.pax.posproto.utils;

import com.pax.posproto.config.ProtoCfg;

/**
 * Reading commands: LRC check, command name, multi-packet flag.
 */
public class ProtoCommUtils {
    private static final char STX = 0x02;
    private static final char FS = 0x1c;

    /**
     * True when the last char of the frame is the XOR of every char after STX.
     */
    public static boolean checkLrc(String frame) {
        // Fewer than 3 chars cannot hold a body and an LRC.
        if (frame == null || frame.length() < 3) {
            return false;
        }
        char lrc = 0;
        // A leading STX is left out of the XOR, and the loop stops before the last char, which is
        // the LRC itself; example: STX 'A' ETX 'B' passes, since 0x41 XOR 0x03 is 0x42.
        for (int i = frame.charAt(0) == STX ? 1 : 0; i < frame.length() - 1; i++) {
            lrc ^= frame.charAt(i);
        }
        return lrc == frame.charAt(frame.length() - 1);
    }

    /**
     * The command of a request: its code ("A50") for the classic protocol, the JSON command name
     * for PJ; "" when it has none.
     */
    public static String getRequestCmdType(String data, ProtoCfg.ProtocolType protocolType) {
        if (data == null) {
            return "";
        }
        if (protocolType == ProtoCfg.ProtocolType.PJ) {
            String cmd = PJUtils.getJsonValue(data, "command");
            // PJ requests are parsed as JSON, and PJUtils skips the header before the first '{'.
            return cmd == null ? "" : cmd;
        }
        String body = data.length() > 0 && data.charAt(0) == STX ? data.substring(1) : data;
        int fs = body.indexOf(FS);
        // An FS at index 1 means a one-char first field, which is taken as the packet flag;
        // example: STX "1" FS "A00" FS "1.63" gives "A00".
        if (fs == 1) {
            // skip the one-char packet flag field that precedes the command
            body = body.substring(2);
            fs = body.indexOf(FS);
        }
        // With no FS, the whole remaining text is the command.
        return fs < 0 ? body : body.substring(0, fs);
    }

    /**
     * True for a request frame flagged as followed by more packets (STX, then "1").
     */
    public static boolean isMultiRequestPackets(String request) {
        // Only the classic layout, with STX at index 0, is recognised here.
        return request != null && request.length() > 1 && request.charAt(0) == STX && request.charAt(1) == '1';
    }
}
