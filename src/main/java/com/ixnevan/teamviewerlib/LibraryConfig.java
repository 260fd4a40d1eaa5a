/*
 * Holds compile-time constants, all false, that gate info sending, the default IMEI and protocol
 * versions 9, 10 and 11.
 */
package com.ixnevan.teamviewerlib;

/**
 * Build-time options of the library.
 */
public final class LibraryConfig {
    public static final boolean sendInfo = false;
    public static final boolean useDefaultImei = false;
    public static final boolean useProtocolVersion9 = false;
    public static final boolean useProtocolVersion10 = false;
    public static final boolean useProtocolVersion11 = false;

    private LibraryConfig() {
    }
}
