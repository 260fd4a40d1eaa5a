/*
 * Maps channel error codes to fixed texts through a static table filled once when the class loads;
 * a lookup falls back to the caller's text.
 */
package com.pax.posproto.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Messages of the channel error codes.
 */
public class ProtoErrors {
    /**
     * Written only in the static block and read afterwards, so concurrent lookups see a stable
     * table.
     */
    private static final Map<Integer, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put(-10, "COMM TYPE NOT SUPPORTED");
        MESSAGES.put(-13, "PORT INVALID");
        MESSAGES.put(-14, "HOST APP NOT FOUND");
        MESSAGES.put(-50, "CONNECT ERROR");
        MESSAGES.put(-51, "CONNECTION REFUSED");
        MESSAGES.put(-52, "CONNECT TIMEOUT");
        MESSAGES.put(-53, "UNKNOWN HOST");
        MESSAGES.put(-150, "SEND DATA ERROR");
        MESSAGES.put(-152, "SEND DATA TIMEOUT");
        MESSAGES.put(-200, "RECV DATA ERROR");
        MESSAGES.put(-202, "RECV DATA TIMEOUT");
    }

    /**
     * The message of the code, or the fallback when it has none.
     */
    public static String getMessage(int code, String fallback) {
        String msg = MESSAGES.get(code);
        // Example: code -52 gives "CONNECT TIMEOUT", while code -99 is absent and gives the
        // fallback, which may itself be null.
        return msg != null ? msg : fallback;
    }

    public static String errorMessage(int code, String fallback) {
        // Same lookup as getMessage.
        return getMessage(code, fallback);
    }
}
