/*
 * Contactless reader operations: open, set up, detect a card, exchange commands with it, and M1
 * block authentication, read, write and operate, then close. Every failure surfaces as
 * PiccException.
 */
package com.pax.poslink.device;

import com.pax.poslink.exceptions.PiccException;

/**
 * The terminal's contactless reader.
 */
public interface PiccApi {
    byte[] readM1Block(byte blockNo) throws PiccException;

    void closePicc() throws PiccException;

    void writeM1Block(byte blockNo, byte[] buffer) throws PiccException;

    void openPicc() throws PiccException;

    void m1Authenticate(byte type, byte blockNo, byte[] key, byte[] snrData) throws PiccException;

    void m1Operate(byte block, byte cmd, byte[] value, byte adrBlock) throws PiccException;

    /**
     * Returns what the reader found as a CardInfo2, whose serial info is the kind of data
     * m1Authenticate takes as snrData.
     */
    CardInfo2 detectPicc(byte type) throws PiccException;

    byte[] cmdExchange(byte[] dataIn, int inLen) throws PiccException;

    void setupPicc(byte timeout, PiccBridge.PiccExchangeParams piccExchangeParams) throws PiccException;
}
