/*
 * Regex pass that replaces long digit runs in log text with a marker that keeps only their length.
 */
package com.pax.posproto.filter;

import com.pax.posproto.config.ProtoCfg;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Masks card numbers in a message before it is logged: every run of 13 to 19 digits becomes
 * ***:length.
 */
public class ResponseFilter {
    /**
     * The lookbehind and lookahead limit a match to a whole run: a run of 20 digits contains no
     * 13- to 19-digit match and is left as is, and a run of 12 digits is too short.
     */
    private static final Pattern PAN = Pattern.compile("(?<!\\d)\\d{13,19}(?!\\d)");

    /**
     * direction: 0 for a sent message, 1 for a received one (both are masked the same way).
     */
    public static String filter(String message, int direction, ProtoCfg.ProtocolType protocolType) {
        if (message == null) {
            // Null gives "", so logging code always receives a string.
            return "";
        }
        Matcher m = PAN.matcher(message);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Example: "PAN 1234567890123 OK" becomes "PAN ***:13 OK"; the replacement contains no
            // $ or backslash, so appendReplacement copies it literally.
            m.appendReplacement(sb, "***:" + m.group().length());
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
