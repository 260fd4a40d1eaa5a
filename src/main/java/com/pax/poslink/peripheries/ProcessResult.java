/*
 * Pairs a result code with a message. The one-argument constructor fills in the message from
 * CODE_MSG_MAP, so a caller that has only a code still gets readable text. "000000" is the success
 * code.
 */
package com.pax.poslink.peripheries;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of a peripheral operation: a code ("000000" for success) and its message, taken from
 * CODE_MSG_MAP when none is given.
 */
public class ProcessResult {
    public static final String CODE_OK = "000000";
    /**
     * Filled once by the static block below and never changed by this class. Codes are matched as
     * exact strings, so "0" does not find "000000". Both "200100" and "209903" map to "Printer
     * busy", so the message alone does not say which code it came from.
     */
    public static final Map<String, String> CODE_MSG_MAP = new HashMap<>();

    static {
        CODE_MSG_MAP.put(CODE_OK, "OK");
        CODE_MSG_MAP.put("199999", "Unknown error");
        CODE_MSG_MAP.put("200098", "Printer not supported");
        CODE_MSG_MAP.put("200099", "Printer error");
        CODE_MSG_MAP.put("200100", "Printer busy");
        CODE_MSG_MAP.put("200101", "Printer not connected");
        CODE_MSG_MAP.put("200102", "Printer timeout");
        CODE_MSG_MAP.put("201001", "Connect error");
        CODE_MSG_MAP.put("201002", "Send error");
        CODE_MSG_MAP.put("201003", "Receive error");
        CODE_MSG_MAP.put("209900", "Comm setting not set");
        CODE_MSG_MAP.put("209901", "Device not supported");
        CODE_MSG_MAP.put("209903", "Printer busy");
        CODE_MSG_MAP.put("209904", "Out of paper");
        CODE_MSG_MAP.put("209905", "Print data format error");
        CODE_MSG_MAP.put("209906", "Printer malfunction");
        CODE_MSG_MAP.put("209907", "Printer overheated");
        CODE_MSG_MAP.put("209908", "Printer voltage too low");
        CODE_MSG_MAP.put("209909", "Printing unfinished");
        CODE_MSG_MAP.put("209910", "Font not installed");
        CODE_MSG_MAP.put("209911", "Data too long");
        CODE_MSG_MAP.put("209912", "Illegal argument");
        CODE_MSG_MAP.put("209913", "Cutter error");
        CODE_MSG_MAP.put("209914", "Printer cover open");
        CODE_MSG_MAP.put("209915", "Paper jam");
        CODE_MSG_MAP.put("209916", "Paper near end");
        CODE_MSG_MAP.put("209917", "Printer offline");
        CODE_MSG_MAP.put("209918", "Print failed");
    }

    private final String code;
    private final String message;

    /**
     * For example, new ProcessResult("209904") gets "Out of paper". A code that is not listed, or
     * null (HashMap answers containsKey(null) with false), gets "" rather than null.
     */
    public ProcessResult(String code) {
        this(code, CODE_MSG_MAP.containsKey(code) ? CODE_MSG_MAP.get(code) : "");
    }

    public ProcessResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
