package com.pax.gl.commhelper.impl;

/**
 * Stand-in for the PAX GL comm library (not served): how much the links log.
 */
public class GLCommDebug {
    public enum EDebugLevel {
        DEBUG_LEVEL_NONE, DEBUG_LEVEL_ALL
    }

    static volatile EDebugLevel level = EDebugLevel.DEBUG_LEVEL_NONE;

    public static void setDebugLevel(EDebugLevel debugLevel) {
        level = debugLevel;
    }
}
