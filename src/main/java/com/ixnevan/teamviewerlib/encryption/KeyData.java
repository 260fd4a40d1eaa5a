/*
 * Holds two static key blobs and exposes only the secondary one.
 */
package com.ixnevan.teamviewerlib.encryption;

public class KeyData {
    private final static byte[] primaryKeyBlob =
    {
            0x00 // PRIMARY_KEY_BLOB_PLACEHOLDER
    };

    private static final byte[] secondaryKeyBlob =
    {
            0x00 // SECONDARY_KEY_BLOB_PLACEHOLDER
    };

    public static byte[] getSecondaryKeyBlob() {
        // Returns the shared array itself, so a caller that writes to it changes it for all
        // callers.
        return secondaryKeyBlob;
    }
}
