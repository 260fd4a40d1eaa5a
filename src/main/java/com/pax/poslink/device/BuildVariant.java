/*
 * Two process-wide flags, held in volatile statics so that a write on one thread is seen by reads
 * on other threads. One selects the AIDL or standard build; the other marks the current
 * transaction.
 */
package com.pax.poslink.device;

/**
 * Which build of the library is running: the standard one, or the AIDL mode that full
 * integration switches on; enabled marks a transaction that uses the variant's extra protocol.
 */
public class BuildVariant {
    /**
     * False by default, so isStandardVariant is true until setAidlMode(true) is called.
     */
    private static volatile boolean aidlMode = false;
    private static volatile boolean enabled = false;

    public static void setAidlMode(boolean mode) {
        aidlMode = mode;
    }

    public static boolean isStandardVariant() {
        return !aidlMode;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
