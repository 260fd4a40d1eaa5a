/*
 * Masks sensitive values in logged send and receive message text before it is written to the log.
 * filterLog strips the "Send Message =" or "Receive Message =" prefix and sends the body to
 * sendMsgFilter or receiveMsgFilter. Those filters work out a command name and either mask fields
 * themselves or pass the text to the LogFilter registered for that name in
 * LogFilter.CMD_FILTER_MAP. Both filters share pendingSegment, so a command name seen in one
 * message can be applied to the messages that follow it. requestCache holds requests that
 * M00MultipleLogFilter later logs and clears.
 */
package com.pax.poslink.log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pax.poslink.Log;
import com.pax.poslink.device.SegmentUtil;
import com.pax.poslink.internal.util.HexUtil;

import java.util.ArrayList;

/**
 * Object that provides utility methods largely for the purposes of logging.
 */
public class LogUtil {
    /**
     * Holds the command name of a message whose header has "1" after "[02]". Later messages reuse
     * it until a message without "1" consumes it and resets it to empty.
     */
    private static String pendingSegment = "";
    /**
     * Replaced as a whole by addRequestToCache. It is emptied by clearRequestCache, which
     * M00MultipleLogFilter calls after logging each entry.
     */
    private static ArrayList<String> requestCache = new ArrayList();

    /**
     * Replaces every occurrence of val in str with one asterisk for each character of val except
     * the last four. For example, "123456789" becomes "*****6789". Callers pass only values longer
     * than four characters.
     */
    private static String maskValue(String str, String val) {
        StringBuilder sb = new StringBuilder(val.length() - 4);
        for (int i = 0; i < val.length() - 4; i++) {
            sb.append("*");
        }
        return str.replace(val, sb.append(val.substring(val.length() - 4)));
    }

    /**
     * Clears the cache before adding, so only the latest batch of requests is kept.
     */
    public static synchronized void addRequestToCache(ArrayList<String> reqArr) {
         requestCache.clear();
         requestCache.addAll(reqArr);
    }

    public static synchronized void clearRequestCache() {
        requestCache.clear();
    }

    /**
     * Finds the first "UploadResourceFile" entry in the JSON "request" array and passes its
     * properties.data string to LogFilter.Const.mask. The mask is applied to the whole input,
     * framing included.
     */
    public static String filterJson(String jsonStr) {
        String result = jsonStr;
        try {
            String json = jsonStr;
            // The six characters at index 5 to 10 are parsed as the body length, and the JSON body
            // starts at index 15.
            if (jsonStr.startsWith("PJ") && jsonStr.length() > 15) {  // PJAAAAAABBBBBBBBBB
                int len = HexUtil.parseIntSafe(jsonStr.substring(5, 11));
                json = jsonStr.substring(15).substring(0, len);
            } else if (jsonStr.startsWith("[02]PJ") && jsonStr.length() > 19) {  // [02]PJAAAAAABBBBBBBBBB
                int len = HexUtil.parseIntSafe(jsonStr.substring(9, 15));
                json = jsonStr.substring(19).substring(0, len);
            }
            JsonElement jRoot = JsonParser.parseString(json);
            if (!jRoot.isJsonObject()) {
                return result;
            }
            // Only the first object whose command matches is handled. Later matching entries are
            // left as they are because of the break below.
            JsonArray array = jRoot.getAsJsonObject().getAsJsonArray("request");
            for (JsonElement el : array) {
                if (!el.isJsonObject()) {
                    continue;
                }
                JsonObject obj = el.getAsJsonObject();
                if (!"UploadResourceFile".equals(obj.get("command").getAsString())) {
                    continue;
                }
                JsonObject prop = obj.get("properties").getAsJsonObject();
                String sig = prop.get("data").getAsString();
                if (!HexUtil.isEmpty(sig)) {
                    result = LogFilter.Const.mask(result, sig);
                }
                break;
            }
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * The substring offsets 14 and 17 are the lengths of the two prefixes. Text with neither
     * prefix is returned as is.
     */
    public static String filterLog(String logtext) {
        String tmp = logtext;
        if (logtext.startsWith("Send Message =")) {
            tmp = "Send Message =" + sendMsgFilter(logtext.substring(14, logtext.length()));
        } else if (logtext.startsWith("Receive Message =")) {
            tmp = "Receive Message =" + receiveMsgFilter(logtext.substring(17, logtext.length()));
        }
        return tmp;
    }

    /**
     * Returns the cache list itself, not a copy, so callers see later changes made through
     * addRequestToCache and clearRequestCache.
     */
    public static synchronized ArrayList<String> getLogCacheList() {
        return requestCache;
    }

    /**
     * The command name is taken from field 1 after "[1c]", or from pendingSegment for multi-part
     * messages. It is then used to look up a filter in CMD_FILTER_MAP.
     */
    public static String receiveMsgFilter(String send) {
        String segment = SegmentUtil.segment(send, "[1c]", 0, 1);
        int index = segment.indexOf("[02]");
        String temp = "";

        // Any text before "[02]" in the first field is dropped, so the header check below starts
        // at "[02]".
        if (index != -1) {
            segment = segment.substring(index);
        }
        try {
            if (segment.length() < 4 || segment.substring(0, 4).compareTo("[02]") != 0) {
                // no STX header: no command name to look up
            } else if (segment.length() < 5 || segment.substring(4, 5).compareTo("1") != 0) {
                // A header without "1" ends a sequence: it uses the remembered name if there is
                // one, otherwise its own field 1, and resets the shared state.
                temp = pendingSegment.length() > 0 ? pendingSegment : SegmentUtil.segment(send, "[1c]", 1, 1);
                pendingSegment = "";
            } else if (pendingSegment.length() == 0) {
                temp = SegmentUtil.segment(send, "[1c]", 1, 1);
                pendingSegment = temp;
            } else {
                temp = pendingSegment;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
        }

        // When temp is still empty, for example after a missing header or an exception, the lookup
        // uses "" as the key.
        LogFilter filter = LogFilter.CMD_FILTER_MAP.get(temp);
        if (filter != null) {
            send = filter.filter(temp, "[1c]", send);
        }

        return send;
    }

    /**
     * Text starting with "{", "PJ" or "[02]PJ" is handled as JSON. Everything else is treated as
     * separator-delimited fields.
     */
    public static String sendMsgFilter(String client) {
        if (client.startsWith("[02]PJ") || client.startsWith("{") || client.startsWith("PJ")) {
            return filterJson(client);
        }
        String segment = SegmentUtil.segment(client, "[1c]", 0, 1);
        String temp = "";
        String send = client;
        // Only a first field exactly five characters long, such as "[02]1" in "[02]1[1c]T00[1c]…",
        // uses the multi-part name logic shared with receiveMsgFilter.
        if (segment.length() == 5 && segment.substring(0, 4).compareTo("[02]") == 0) {
            if (segment.length() < 5 || segment.substring(4, 5).compareTo("1") != 0) {
                temp = pendingSegment.length() > 0 ? pendingSegment : SegmentUtil.segment(client, "[1c]", 1, 1);
                pendingSegment = "";
            } else if (pendingSegment.length() == 0) {
                temp = SegmentUtil.segment(client, "[1c]", 1, 1);
                pendingSegment = temp;
            } else {
                temp = pendingSegment;
            }
        } else {
            // Otherwise the command name is the three characters just before the first "[1c]", so
            // "[02]T00[1c]…" gives "T00".
            int segIndex = client.indexOf("[1c]");
            if (segIndex >= 0) {
                temp = client.substring(segIndex - 3, segIndex);
            }
        }
        // For these commands, the first "[1f]" subfield of field 4 is masked in place with
        // maskValue when it is longer than four characters.
        if (temp.compareTo("T00") == 0 || temp.compareTo("T02") == 0 ||
            temp.compareTo("T04") == 0 || temp.compareTo("T06") == 0 ||
            temp.compareTo("T08") == 0) {
            String t00Segment = SegmentUtil.segment(client, "[1c]", 4, 1);
            if (t00Segment.length() > 0) {
                String pwdSegment = SegmentUtil.segment(t00Segment, "[1f]", 0, 1);
                if (pwdSegment.length() > 0 && pwdSegment.length() > 4) {
                    send = maskValue(client, pwdSegment);
                }
            }
        } else if (temp.compareTo("T12") == 0) {
            String ebtSegment = SegmentUtil.segment(client, "[1c]", 4, 1);
            if (ebtSegment.length() > 0) {
                // If any of subfields 1 to 3 of field 4 is longer than four characters, the whole
                // of field 4 is passed to maskValue.
                if (SegmentUtil.segment(ebtSegment, "[1f]", 1, 1).length() > 4) {
                    send = maskValue(send, ebtSegment);
                }
                if (SegmentUtil.segment(ebtSegment, "[1f]", 2, 1).length() > 4) {
                    send = maskValue(send, ebtSegment);
                }
                if (SegmentUtil.segment(ebtSegment, "[1f]", 3, 1).length() > 4) {
                    send = maskValue(send, ebtSegment);
                }
            }
        } else {
            LogFilter filter = LogFilter.CMD_FILTER_MAP.get(temp);
            if (filter != null) {
                send = filter.filter(temp, "[1c]", client);
            }

        }

        return send;
    }
}
