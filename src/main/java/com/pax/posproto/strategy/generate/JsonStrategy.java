/*
 * Overrides the classic strategy for PJ packets. It judges whether a packet is complete from the
 * header's length digits, reads the continuation flag and the JSON body, finds progress reports by
 * command name, and builds the cancel request. Single control chars still go through the classic
 * checks. The header layout and the JSON parsing come from PJUtils, with the header length fixed
 * to "015".
 */
package com.pax.posproto.strategy.generate;

import com.google.gson.JsonObject;
import com.pax.posproto.strategy.ProtoStrategy;
import com.pax.posproto.utils.PJUtils;

/**
 * Packing and unpacking of the JSON (PJ) protocol. A packet is the PJ header and the JSON (see
 * PJUtils); the header flag "1" marks a message that more packets continue. A progress report is
 * the "ReportStatus" command with its status in the properties.
 */
public class JsonStrategy extends ProtoStrategy {
    private static final String REPORT_STATUS = "ReportStatus";
    /**
     * Shared header builder; "015" must agree with PJUtils.HEADER_LENGTH, which the parsers below
     * use.
     */
    private final PJUtils.PJHeader header = new PJUtils.PJHeader("015");

    public PJUtils.PJHeader getPJHeader() {
        return header;
    }

    @Override
    public boolean isRequestValid(String packet) {
        if (packet.length() == 1) {
            // A single char is ACK, NAK or EOT, checked as in the classic protocol.
            return super.isRequestValid(packet);
        }
        if (!packet.startsWith("PJ") || packet.length() < PJUtils.HEADER_LENGTH) {
            return false;
        }
        try {
            // Chars 5 to 10 hold the JSON length; example: "PJ015000020", then "000" and "0", then
            // 20 JSON chars makes 35 chars, at least 15 + 20, so the packet is complete. Fewer
            // chars mean more bytes are still due, and a non-numeric length makes the packet
            // invalid.
            return packet.length() >= PJUtils.HEADER_LENGTH + Integer.parseInt(packet.substring(5, 11));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public boolean isMultiRequestPackets(String packet) {
        // Index 14 is the flag that follows "PJ", the three header-length digits, the six length
        // digits and the three sequence digits.
        return packet.startsWith("PJ") && packet.length() >= PJUtils.HEADER_LENGTH && packet.charAt(14) == '1';
    }

    @Override
    public boolean isMultiResponsePackets(String packet) {
        // Request and response packets share one flag position.
        return isMultiRequestPackets(packet);
    }

    /** The JSON of the packet. */
    @Override
    public String concatResponse(String packet) {
        // Text without a PJ header, or shorter than a header, is returned whole.
        return packet.startsWith("PJ") && packet.length() >= PJUtils.HEADER_LENGTH
                ? packet.substring(PJUtils.HEADER_LENGTH) : packet;
    }

    /** The command name of the packet's JSON, or "". */
    public String getJsonCmd(String packet) {
        String cmd = PJUtils.getJsonValue(concatResponse(packet), "command");
        // PJUtils answers null when the body does not parse or lacks the field; "" keeps the
        // equals checks free of null.
        return cmd == null ? "" : cmd;
    }

    @Override
    public String getProgress(String packet) {
        // Only a body whose first entry has the command "ReportStatus" is a progress report, and
        // the progress is the JSON alone.
        return REPORT_STATUS.equals(getJsonCmd(packet)) ? concatResponse(packet) : null;
    }

    @Override
    public String getReportStatus(String progress) {
        String status = PJUtils.getJsonContent(progress, "status");
        // Reads status from the first entry's properties; a missing status gives "".
        return status == null ? "" : status;
    }

    public String packCancelJsonCmd() {
        // The result is {"version":"1.63","request":[{"command":"Cancel","properties":{}}]}.
        JsonObject root = new JsonObject();
        root.addProperty("version", "1.63");
        JsonObject request = new JsonObject();
        request.addProperty("command", "Cancel");
        request.add("properties", new JsonObject());
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        list.add(request);
        root.add("request", list);
        return root.toString();
    }

    @Override
    public String packCancelCmd() {
        // Sequence 0, flag "0" so no packet follows, and lrc false, so the packet is bare "PJ..."
        // text with no STX or LRC.
        return header.packPJHead(packCancelJsonCmd(), 0, "0", false);
    }
}
