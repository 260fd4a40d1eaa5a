/*
 * Immutable holder for the reader's detection result. The arrays are stored and returned exactly
 * as given, with no copy, so the caller and this object share them and either can change their
 * contents.
 */
package com.pax.poslink.device;

/**
 * A contactless card found by the reader: serial number, card type, CID and the other data that
 * the reader returned.
 */
public class CardInfo2 {
    private final byte[] serialInfo;
    private final byte cardType;
    private final byte cid;
    private final byte[] other;

    /**
     * Null arrays are accepted and are returned as null by the getters.
     */
    public CardInfo2(byte[] serialInfo, byte cardType, byte cid, byte[] other) {
        this.serialInfo = serialInfo;
        this.cardType = cardType;
        this.cid = cid;
        this.other = other;
    }

    public byte[] getSerialInfo() {
        return serialInfo;
    }

    public byte getCardType() {
        return cardType;
    }

    public byte getCid() {
        return cid;
    }

    public byte[] getOther() {
        return other;
    }
}
