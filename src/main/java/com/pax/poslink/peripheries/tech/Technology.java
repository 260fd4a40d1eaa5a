/*
 * Technology codes that both get factories test with CardInfo.hasTech.
 */
package com.pax.poslink.peripheries.tech;

public interface Technology {
    int MIFARE_CLASSIC = 0x08;
    int MIFARE_ULTRALIGHT = 0x09;
}
