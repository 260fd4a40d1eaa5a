package com.pax.posproto.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.DecimalFormat;

/**
 * PJ packets: "PJ", the header length "015", the JSON length (6 digits), the packet sequence
 * (3 digits), a flag ("1": more packets follow) and the JSON.
 */
public class PJUtils {
    public static final int HEADER_LENGTH = 15;

    public static class PJHeader {
        private final String headerLength;

        public PJHeader(String headerLength) {
            this.headerLength = headerLength;
        }

        /**
         * The packet for the JSON; with lrc, framed as STX packet LRC.
         */
        public String packPJHead(String json, int sequence, String flag, boolean lrc) {
            String packet = "PJ" + headerLength + new DecimalFormat("000000").format(json.length())
                    + new DecimalFormat("000").format(sequence % 1000) + flag + json;
            if (!lrc) {
                return packet;
            }
            char c = 0;
            for (int i = 0; i < packet.length(); i++) {
                c ^= packet.charAt(i);
            }
            return "\u0002" + packet + c;
        }
    }

    /**
     * The value of key in the first request (or response) entry's properties of a PJ JSON, or
     * null when there is none.
     */
    public static String getJsonContent(String json, String key) {
        JsonObject entry = firstEntry(json);
        if (entry == null || !entry.has("properties")) {
            return null;
        }
        JsonElement value = entry.getAsJsonObject("properties").get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * A field of the first request (or response) entry, such as "command", or null.
     */
    public static String getJsonValue(String json, String key) {
        JsonObject entry = firstEntry(json);
        JsonElement value = entry == null ? null : entry.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject firstEntry(String json) {
        try {
            JsonObject root = JsonParser.parseString(json.substring(json.indexOf('{'))).getAsJsonObject();
            String list = root.has("request") ? "request" : "response";
            return root.getAsJsonArray(list).get(0).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
