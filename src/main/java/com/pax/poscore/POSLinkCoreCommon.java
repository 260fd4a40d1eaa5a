/*
 * Returns a fixed version string for the library and keeps no state.
 */
package com.pax.poscore;

public class POSLinkCoreCommon {
    public static String getVersion() {
        return "V2.00.02_20230228";
    }
}
