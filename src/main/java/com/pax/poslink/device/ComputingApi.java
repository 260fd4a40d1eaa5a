/*
 * Terminal crypto service offering a single DES operation, selected by a mode byte.
 */
package com.pax.poslink.device;

/**
 * The terminal's crypto functions.
 */
public interface ComputingApi {
    byte[] desCrypt(byte[] singleKey, byte[] data, byte mode);
}
