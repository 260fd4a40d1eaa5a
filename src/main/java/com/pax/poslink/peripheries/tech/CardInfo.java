/*
 * Classifies a contactless card from its serial number and answer-to-reset bytes. The constructor
 * stores both, picks the SAK bytes out of the answer-to-reset and records integer technology
 * codes, which hasTech then looks up.
 */
package com.pax.poslink.peripheries.tech;

import java.util.ArrayList;
import java.util.List;

public class CardInfo {

    private static final byte[] classicSakMarkers = {
            0x01,
            0x08,
            0x09,
            0x10,
            0x11,
            0x18,
            0x28,
            0x38,
            (byte) 0x88,
            (byte) 0x98,
            (byte) 0xB8,
    };

    private final byte[] serialInfo;
    private byte[] sak;
    private List<Integer> techCodes;

    public CardInfo(byte[] serialInfo, byte[] answerToReset) {
        this.serialInfo = serialInfo;
        // Must be assigned before resolveTechnologies runs, because that method indexes this
        // array.
        this.answerToReset = answerToReset;
        resolveTechnologies();
    }

    private void resolveTechnologies() {
        byte[] sak;
        // The number of SAK bytes follows the serial length: a 4-byte serial takes index 5, a
        // 7-byte serial takes 5–6 and any other length takes 5–7. So answerToReset needs at least
        // 6, 7 or 8 bytes.
        if (serialInfo.length == 4) {
            sak = new byte[]{answerToReset[5]};
        } else if (serialInfo.length == 7) {

            sak = new byte[]{
                    answerToReset[5],
                    answerToReset[6]
            };

        } else {
            sak = new byte[]{
                    answerToReset[5],
                    answerToReset[6],
                    answerToReset[7],
            };
        }

        this.sak = sak;
        techCodes = new ArrayList<>();
        List techs = new ArrayList<>();
        // The Ultralight test (code 9) comes first. For example, a 4-byte serial with
        // answerToReset[5] = 0x08 fails it and matches the classic table, recording code 8. A card
        // matching neither records no code, so hasTech is false for every id.
        if (0x00 == sak[sak.length - 1] && serialInfo[0] == 0x04) {
            techs.add(MifareUltralight.class.getName());
            techCodes.add(9);
        } else if (isClassicSak() ) {
            techs.add(MifareClassic.class.getName());
            techCodes.add(8);
        }
    }

    private boolean isClassicSak(){
        for (byte b : classicSakMarkers) {
            if(b==sak[sak.length-1]){
                return true;
            }
        }

        return false;
    }

    byte[] getSak() {
        return sak;
    }

    public byte[] getSerialInfo() {
        return serialInfo;
    }

    private byte[] answerToReset;

    public boolean hasTech(int techId) {
        return techCodes.contains(techId);
    }
}
