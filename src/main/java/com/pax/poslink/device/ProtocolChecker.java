/*
 * Both answers only read BuildVariant's flags: supported means the standard, non-AIDL variant, and
 * enabled mirrors the transaction flag.
 */
package com.pax.poslink.device;

/**
 * Whether the JSON (PJ) protocol may be negotiated: the library supports it in its standard
 * variant, and it is used while the variant is enabled for the transaction.
 */
public class ProtocolChecker {

    public static boolean isProtocolSupported() {
        return BuildVariant.isStandardVariant();
    }

    public static boolean isProtocolEnabled() {
        return BuildVariant.isEnabled();
    }
}
