/*
 * Filters library log output by a static, global level, with warning (W) as the default.
 */
package com.pax.gl.extprinter.impl;

public class GLExtPrinterDebug {
    public enum EDebugLevel {
        /**
         * not output log message
         */
        DEBUG_LEVEL_NONE,
        /**
         * output all log message
         */
        DEBUG_LEVEL_ALL,
        /**
         * output warning and error
         */
        DEBUG_LEVEL_W,
        /**
         * output error log message
         */
        DEBUG_LEVEL_E
    }

    private static EDebugLevel debugLevel = EDebugLevel.DEBUG_LEVEL_W;

    public static void setDebugLevel(EDebugLevel eDebugLevel) {
        debugLevel = eDebugLevel;
    }

    static void debug(String tag, String msg) {
        // Debug messages are written only at DEBUG_LEVEL_ALL.
        if (debugLevel == EDebugLevel.DEBUG_LEVEL_ALL) {
            AppLog.gld(tag, msg);
        }
    }

    static void error(String tag, String msg) {
        // Errors are written at every level except NONE.
        if (debugLevel == EDebugLevel.DEBUG_LEVEL_E || debugLevel == EDebugLevel.DEBUG_LEVEL_W || debugLevel == EDebugLevel.DEBUG_LEVEL_ALL) {
            AppLog.gle(tag, msg);
        }
    }
}
