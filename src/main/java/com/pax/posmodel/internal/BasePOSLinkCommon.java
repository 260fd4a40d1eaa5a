/*
 * Computes a frame check character by XOR-ing every char of the given string; an empty string
 * gives char 0.
 */
package com.pax.posmodel.internal;

/**
 * Framing helpers shared by the packers.
 */
public class BasePOSLinkCommon {

    /** XOR of all chars of the data. */
    public static char lrc(String data) {
        char lrc = 0;
        for (int i = 0; i < data.length(); i++) {
            // Example: for "AB", 0x41 ^ 0x42 gives 0x03.
            lrc ^= data.charAt(i);
        }
        return lrc;
    }
}
