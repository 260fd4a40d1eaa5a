package com.pax.posproto.strategy;

import com.pax.posproto.utils.ProtoCommUtils;

/**
 * Packing and unpacking of the classic protocol: frames STX flag FS command FS ... ETX LRC, where
 * the flag "1" marks a message that more packets continue; ACK, NAK and EOT are single chars.
 * A report status (A35) carries the status in its fifth field.
 */
public class ProtoStrategy {
    protected static final String STX = "\u0002";
    protected static final String ETX = "\u0003";
    protected static final String FS = "\u001c";

    public String getACK() {
        return "\u0006";
    }

    public String getNAK() {
        return "\u0015";
    }

    public String getEOT() {
        return "\u0004";
    }

    public boolean isACK(String s) {
        return getACK().equals(s);
    }

    public boolean isNAK(String s) {
        return getNAK().equals(s);
    }

    public boolean checkEOT(String s) {
        return s != null && s.startsWith(getEOT());
    }

    public String getCommandStartStr() {
        return STX;
    }

    public String getCommandEndStrBeforeLrc() {
        return ETX;
    }

    public boolean checkLRC(String packet) {
        return ProtoCommUtils.checkLrc(packet);
    }

    /**
     * A complete packet: a single control char, or a frame that ends with ETX and its LRC.
     */
    public boolean isRequestValid(String packet) {
        if (packet.length() == 1) {
            return isACK(packet) || isNAK(packet) || checkEOT(packet);
        }
        return packet.startsWith(getCommandStartStr()) && packet.length() >= 3
                && getCommandEndStrBeforeLrc().equals(String.valueOf(packet.charAt(packet.length() - 2)));
    }

    public boolean isMultiRequestPackets(String packet) {
        return ProtoCommUtils.isMultiRequestPackets(packet);
    }

    public boolean isMultiResponsePackets(String packet) {
        return ProtoCommUtils.isMultiRequestPackets(packet);
    }

    /**
     * The message of a packet, without STX, the packet flag and ETX LRC.
     */
    public String concatResponse(String packet) {
        String body = packet;
        if (body.startsWith(STX)) {
            body = body.substring(1);
            if (body.length() >= 3 && body.charAt(body.length() - 2) == ETX.charAt(0)) {
                body = body.substring(0, body.length() - 2);
            }
            if (body.length() > 1 && (body.charAt(0) == '0' || body.charAt(0) == '1') && body.startsWith(FS, 1)) {
                body = body.substring(2);
            }
        }
        return body;
    }

    /**
     * The message when the packet is a progress report, else null.
     */
    public String getProgress(String packet) {
        String body = concatResponse(packet);
        return body.startsWith("A35") ? body : null;
    }

    public String getReportStatus(String progress) {
        String[] fields = progress.split(FS, -1);
        return fields.length > 4 ? fields[4] : "";
    }

    public String packCancelCmd() {
        String body = "A14" + FS + "1.63" + ETX;
        return STX + body + lrc(body);
    }

    public String preProcessCmd(int curCmdIndex, String cmd, int cmdAmount) {
        return cmd;
    }

    protected static char lrc(String s) {
        char lrc = 0;
        for (int i = 0; i < s.length(); i++) {
            lrc ^= s.charAt(i);
        }
        return lrc;
    }
}
