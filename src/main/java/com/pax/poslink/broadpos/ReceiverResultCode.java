/*
 * Lookup table of broadcast status codes, filled once when the class loads.
 */
package com.pax.poslink.broadpos;

import java.util.HashMap;
import java.util.Map;

/**
 * Status codes of the payment app's "com.pax.broadcast.poslink" broadcast that a ReceiverResult
 * carries: the app's status codes 0 to 99 are passed on unchanged; anything else is unknown (-1).
 */
class ReceiverResultCode {
    static final Map<Integer, Integer> codeMap = new HashMap<>();

    static {
        // An identity mapping for 0 to 99; for example 42 maps to 42. Any key outside this range
        // returns null from get.
        for (int code = 0; code < 100; code++) {
            codeMap.put(code, code);
        }
    }
}
