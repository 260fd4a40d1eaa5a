/*
 * Holds one public, mutable counter of hex-text fields; at zero there is no poslinkCore field for
 * a reader to join.
 */
package com.pax.poscomm.posapi.peripheries;

/**
 * Holder of the terminal device API library that NeptuneBase writes out as a dex file, as hex
 * text in the fields poslinkCore0 .. poslinkCore(count-1). Stand-in: the vendor's device API
 * library is not shipped with this project, so it holds none (count 0) and NeptuneBase loads the
 * terminal's own copy or nothing.
 */
public class POSLinkCore {
    public int count = 0;
}
