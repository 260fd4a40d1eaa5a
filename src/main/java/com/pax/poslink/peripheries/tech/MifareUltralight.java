/*
 * Drives a MIFARE Ultralight-family card through a local reader using raw byte commands. The
 * constructor probes the card once to classify it as EV1, C or plain Ultralight. That stored type
 * decides which handshake authentication runs: a single key-bearing command for EV1, or for C a
 * three-pass DES exchange built from the CBC helpers, a DES engine and a random source. Every
 * exchange through transceive or the C handshake first writes a flag into the reader setup and
 * then calls cmdExchange. The CBC helpers update the caller's IV array in place, and the C
 * handshake chains on that between calls.
 */
package com.pax.poslink.peripheries.tech;

import com.pax.poslink.device.BaseSystemApi;
import com.pax.poslink.device.BaseSystemBridge;
import com.pax.poslink.device.ByteArrayUtils;
import com.pax.poslink.device.ComputingApi;
import com.pax.poslink.device.ComputingBridge;
import com.pax.poslink.device.PiccApi;
import com.pax.poslink.device.PiccBridge;
import com.pax.poslink.exceptions.BaseSystemException;
import com.pax.poslink.exceptions.EPiccException;
import com.pax.poslink.exceptions.PiccException;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Arrays;

public class MifareUltralight extends BasicTechnology {
    /**
     * Obtained from PiccBridge in the constructor. get only builds an instance when this is
     * non-null.
     */
    private PiccApi picc;

    /**
     * Classifies the card by probing. If the version command exchange succeeds, the card is EV1.
     * Otherwise the card is re-detected and the C authentication opener is tried; if that also
     * throws, the card is plain Ultralight. Only exceptions decide the outcome, not reply
     * contents. Field initializers for cipher and randomSource run before this body, so both exist
     * during the probes.
     */
    private MifareUltralight(CardInfo cardInfo) {
        picc = PiccBridge.getInstance(null);

        final byte[] VERSION_INFO = {(byte) 0x60};
        try {
            transceive(VERSION_INFO);
            type = TYPE_ULTRALIGHT_EV1;
            LogStaticWrapper.getLog().v("Card Type: Mifare Ultralight EV1");
        } catch (PiccException e) {
            // reset
            try {
                final byte[] LIST_CMD = {(byte) 0x1A, (byte) 0x00};
                // Re-detects the card after the failed version probe, before trying the next
                // command.
                picc.detectPicc((byte) (0x4D));
                transceive(LIST_CMD);
                type = TYPE_ULTRALIGHT_C;

                // After a successful C probe, the reader is closed and reopened and the card
                // detected again, so later commands start from a fresh detect rather than after
                // the half-run opener.
                picc.closePicc();
                picc.openPicc();
                picc.detectPicc((byte) (0x4D));
                LogStaticWrapper.getLog().v("Card Type: Mifare Ultralight C");
            } catch (PiccException e1) {
                // reset
                try {
                    // Errors from this last re-detect are ignored; the type becomes plain
                    // Ultralight either way.
                    picc.detectPicc((byte) (0x4D));
                } catch (PiccException e2) {
                }
                type = TYPE_ULTRALIGHT;
                LogStaticWrapper.getLog().v("Card Type: Mifare Ultralight");
            }
        }

    }

    /**
     * Values of type, as returned by getType. TYPE_UNKNOWN is returned only when picc is null.
     */
    public static final int TYPE_ULTRALIGHT = 1;
    public static final int TYPE_ULTRALIGHT_C = 2;
    public static final int TYPE_ULTRALIGHT_EV1 = 3;
    public static final int TYPE_UNKNOWN = -1;

    public static final int PAGE_SIZE = 4;

    /**
     * cipher is the DES engine behind encipherBlock and decipherBlock, and randomSource supplies
     * the C handshake's random bytes.
     */
    private ComputingApi cipher = new ComputingBridge(null);
    private BaseSystemApi randomSource = new BaseSystemBridge(null);
    /**
     * Set once by the constructor probe; authentication dispatches on it.
     */
    private int type;

    /**
     * Chains over 8-byte blocks. Each data block is XORed into the running value, which then goes
     * through DES in the mode-1 direction (one pass for 8-byte keys, three passes for 16 and 24)
     * and is written to output. Output has the data's length. A tail shorter than 8 bytes, or a
     * key length other than 8, 16 or 24, leaves zeros.
     */
    private byte[] cbcDecrypt(byte[] IV, byte[] key, byte[] data) {
        int i, j;
        byte[] tmp;
        byte[] output;
        int inLen, keyLen;

        keyLen = key.length;
        inLen = data.length;
        output = new byte[inLen];

        if (keyLen == 8) {
            // tmp aliases IV here, so the first XOR changes the caller's array.
            tmp = IV;
            int block = inLen / 8;
            for (j = 0; j < block; j++) {
                for (i = 0; i < 8; i++) {
                    tmp[i] ^= data[j * 8 + i];
                }
                tmp = decipherBlock(key, tmp);
                ByteArrayUtils.copyAt(output, j * 8, tmp, 8);
            }
        } else if (keyLen == 16) {
            byte[] key1 = new byte[8];
            byte[] key2 = new byte[8];
            tmp = new byte[IV.length];
            // For 16-byte keys, the IV is copied and then overwritten after each block with that
            // block's result. The caller's iv therefore ends as the last output block, which the C
            // handshake chains its next encryption from.
            ByteArrayUtils.copy(tmp, IV, 8);
            ByteArrayUtils.copyFrom(key1, key, 0, 8);
            ByteArrayUtils.copyFrom(key2, key, 8, 8);
            int block = inLen / 8;
            for (j = 0; j < block; j++) {
                for (i = 0; i < 8; i++) {
                    tmp[i] ^= data[j * 8 + i];
                }
                tmp = decipherBlock(key1, encipherBlock(key2, decipherBlock(key1, tmp)));
                ByteArrayUtils.copyAt(output, j * 8, tmp, 8);
                ByteArrayUtils.copy(IV, tmp, tmp.length);
            }
        } else if (keyLen == 24) {
            byte[] key1 = new byte[8];
            byte[] key2 = new byte[8];
            byte[] key3 = new byte[8];
            tmp = IV;
            ByteArrayUtils.copyFrom(key1, key, 0, 8);
            ByteArrayUtils.copyFrom(key2, key, 8, 8);
            ByteArrayUtils.copyFrom(key3, key, 16, 8);
            int block = inLen / 8;
            for (j = 0; j < block; j++) {
                for (i = 0; i < 8; i++) {
                    tmp[i] ^= data[j * 8 + i];
                }
                tmp = decipherBlock(key3, encipherBlock(key2, decipherBlock(key1, tmp)));
                ByteArrayUtils.copyAt(output, j * 8, tmp, 8);
            }
        }
        return output;
    }

    /**
     * Sends 0x1B followed by the key bytes as one frame. Only a 2-byte reply counts as success.
     * Exchange errors propagate to authentication, which turns them into false.
     */
    private boolean authenticateEV1(byte[] key) throws PiccException {
        byte[] mifarePackEv1 = new byte[key.length + 1];
        mifarePackEv1[0] = 0x1B;
        ByteArrayUtils.copyAt(mifarePackEv1, 1, key, key.length);

        byte[] resp = transceive(mifarePackEv1);
        if (resp.length == 2) {
            LogStaticWrapper.getLog().v("authentication UltralightEV1 success!");
            return true;
        }
        LogStaticWrapper.getLog().v("authentication UltralightEV1 failure! Error Code: " + bytesToHex(resp));
        return false;
    }

    /**
     * Formats bytes for the log, e.g. {0x0A, 0xFF} -> "0x0a,0xff," with a trailing comma. Returns
     * null for null or empty input.
     */
    private String bytesToHex(byte[] b) {
        StringBuilder hex = new StringBuilder("");
        if (b == null || b.length == 0) {
            return null;
        }
        for (int i = 0; i < b.length; i++) {
            hex.append("0x");
            String tmp = Integer.toHexString(b[i] & 0xFF);
            if (tmp.length() < 2) {
                hex.append(0);
            }
            hex.append(tmp + ",");
        }
        return hex.toString();
    }

    /**
     * Returns null, after logging, when the card lacks MIFARE_ULTRALIGHT or there is no reader.
     * Otherwise construction sends probe commands to the card.
     */
    public static MifareUltralight get(CardInfo info) {
        if (!info.hasTech(Technology.MIFARE_ULTRALIGHT) || PiccBridge.getInstance(null) == null) {
            LogStaticWrapper.getLog().v("The card is not a MifareUltralight");
            return null;
        }
        return new MifareUltralight(info);
    }

    /**
     * Three-pass exchange. Step one expects 9 bytes starting 0xAF. Its 8-byte payload is
     * enciphered, then rotated left by one behind the 8 random bytes, e.g. c0..c7 -> rndAB[8..15]
     * = c1..c7,c0. Step two sends 0xAF plus 16 bytes and expects 9 bytes starting 0. The final
     * reply must equal the random bytes rotated left by one. iv starts zeroed and each cbc call
     * updates it in place, so these calls must stay in this order.
     */
    private boolean authenticateUltralightC(byte[] key) throws PiccException {
        byte[] iv = new byte[8];
        byte[] command = new byte[30];
        byte[] rndB = new byte[10];
        byte[] rndAB = new byte[16];

        Arrays.fill(iv, (byte) 0);
        Arrays.fill(command, (byte) 0);
        command[0] = (byte) 0x1A;
        command[1] = (byte) 0x00;
        byte[] mifareAuth1 = new byte[2];
        ByteArrayUtils.copy(mifareAuth1, command, 2);

        // The handshake calls cmdExchange directly rather than through transceive, so it writes
        // the reader setup itself first.
        configureReader((byte) 3);
        byte[] authResp1 = picc.cmdExchange(mifareAuth1, 200);
        if (authResp1.length != 9 || authResp1[0] != (byte) 0xAF) {
            LogStaticWrapper.getLog().v("authentication UltralightC failure! Error Code: " + bytesToHex(authResp1));
            return false;
        }

        byte[] dataIn = new byte[8];
        ByteArrayUtils.copyFrom(dataIn, authResp1, 1, 8);
        // Starts from the zeroed iv. Afterwards iv holds the card's 8 bytes, which the next CBC
        // call chains from.
        byte[] encrypt = cbcEncrypt(iv, key, dataIn);
        // compute command
        try {
            rndB = randomSource.getRandomBytes(8);
        } catch (BaseSystemException e) {
            e.printStackTrace();
        }
        ByteArrayUtils.copy(rndAB, rndB, 8);
        ByteArrayUtils.copyRange(rndAB, 8, encrypt, 1, 7);
        rndAB[15] = encrypt[0];

        command[0] = (byte) 0xAF;
        // The 16 bytes go through cbcDecrypt with the 16-byte key, leaving iv set to the last 8
        // processed bytes.
        byte[] dataOut = cbcDecrypt(iv, key, rndAB);
        ByteArrayUtils.copyAt(command, 1, dataOut, dataOut.length);

        byte[] mifareAuth2 = new byte[17];
        // The first 17 bytes of the 30-byte buffer: 0xAF followed by the 16 processed bytes.
        ByteArrayUtils.copy(mifareAuth2, command, 17);
        byte[] authResp2 = picc.cmdExchange(mifareAuth2, 200);
        if (authResp2.length != 9 || authResp2[0] != (byte) 0) {
            LogStaticWrapper.getLog().v("authentication UltralightC failure! Error Code: " + bytesToHex(authResp2));
            return false;
        }

        byte[] dataIn2 = new byte[8];
        ByteArrayUtils.copyFrom(dataIn2, authResp2, 1, 8);
        byte[] encrypt2 = cbcEncrypt(iv, key, dataIn2);

        if (ByteArrayUtils.compare(rndB, 1, encrypt2, 7) != 0) {
            LogStaticWrapper.getLog().v("authentication UltralightC failure!");
            return false;
        }
        // The comparison above covers the other bytes; here the last byte of encrypt2 must equal
        // rndB[0].
        if (rndB[0] != encrypt2[7]) {
            LogStaticWrapper.getLog().v("authentication UltralightC failure!");
            return false;
        }

        LogStaticWrapper.getLog().v("authentication UltralightC success!");
        return true;
    }


    /**
     * For each 8-byte block, DES in the mode-0 direction (one pass for 8-byte keys, three
     * otherwise) is applied to the data block. The result is XORed with IV, and the data block
     * then becomes IV, so the caller's IV ends as the last input block. Output is fixed at 16
     * bytes, so an 8-byte input leaves the second half zero.
     */
    private byte[] cbcEncrypt(byte[] IV, byte[] key, byte[] data) {
        int i, j;
        byte[] tmp;
        byte[] output = new byte[16];
        byte[] input = new byte[8];
        int inLen;
        int keyLen;

        keyLen = key.length;
        inLen = data.length;

        if (keyLen == 8) {
            int block = inLen / 8;
            for (j = 0; j < block; j++) {
                ByteArrayUtils.copyFrom(input, data, j * 8, 8);
                tmp = encipherBlock(key, input);
                ByteArrayUtils.copyAt(output, j * 8, tmp, 8);
                for (i = 0; i < 8; i++) {
                    output[j * 8 + i] ^= IV[i];
                }
                ByteArrayUtils.copyFrom(IV, data, j * 8, 8);
            }
        } else if (keyLen == 16) {
            byte[] key1 = new byte[8];
            byte[] key2 = new byte[8];
            ByteArrayUtils.copyFrom(key1, key, 0, 8);
            ByteArrayUtils.copyFrom(key2, key, 8, 8);
            int block = inLen / 8;
            for (j = 0; j < block; j++) {
                ByteArrayUtils.copyFrom(input, data, j * 8, 8);
                tmp = encipherBlock(key, decipherBlock(key2, encipherBlock(key, input)));
                ByteArrayUtils.copyAt(output, j * 8, tmp, 8);
                for (i = 0; i < 8; i++) {
                    output[j * 8 + i] ^= IV[i];
                }
                ByteArrayUtils.copyFrom(IV, data, j * 8, 8);
            }
        } else if (keyLen == 24) {
            byte[] key1 = new byte[8];
            byte[] key2 = new byte[8];
            byte[] key3 = new byte[8];
            ByteArrayUtils.copyFrom(key1, key, 0, 8);
            ByteArrayUtils.copyFrom(key2, key, 8, 8);
            ByteArrayUtils.copyFrom(key3, key, 16, 8);
            int block = inLen / 8;
            for (j = 0; j < block; j++) {
                ByteArrayUtils.copyFrom(input, data, j * 8, 8);
                tmp = encipherBlock(key, decipherBlock(key2, encipherBlock(key3, input)));
                ByteArrayUtils.copyAt(output, j * 8, tmp, 8);
                for (i = 0; i < 8; i++) {
                    output[j * 8 + i] ^= IV[i];
                }
                ByteArrayUtils.copyFrom(IV, data, j * 8, 8);
            }
        }
        return output;
    }

    /**
     * The two wrappers differ only in the mode byte passed to desCrypt: 1 here and 0 in
     * encipherBlock.
     */
    private byte[] decipherBlock(byte[] key, byte[] srcData) {
        return cipher.desCrypt(srcData, key, (byte) 1);
    }

    private byte[] encipherBlock(byte[] key, byte[] srcData) {
        return cipher.desCrypt(srcData, key, (byte) 0);
    }

    /**
     * Pages 0..255, because the page goes out as a single command byte.
     */
    private static void checkPage(int page) throws PiccException {
        if (page < 0 || page >= 256) {
            throw new PiccException(EPiccException.PARAMETER_ERROR
                    .setErrMsgEn("PARAMETER ERROR# page out of bounds: " + page));
        }
    }

    /**
     * Dispatches on the probed type. Ultralight C needs a 16-byte key and throws PARAMETER_ERROR
     * before any exchange otherwise, while EV1 takes the key as given. Handshake exceptions become
     * false, and a plain Ultralight throws DEVICES_ERR_NO_SUPPORT.
     */
    public boolean authentication(byte[] key) throws PiccException {
        if (type == TYPE_ULTRALIGHT_C) {
            if (key.length != 16) {
                throw new PiccException(EPiccException.PARAMETER_ERROR
                        .setErrMsgEn("PARAMETER ERROR# Key must be 16-bytes"));
            }
            try {
                return authenticateUltralightC(key);
            } catch (PiccException e) {
                LogStaticWrapper.getLog().v("authentication failure! Error: " + e.getErrMsg());
                return false;
            }
        } else if (type == TYPE_ULTRALIGHT_EV1) {
            try {
                return authenticateEV1(key);
            } catch (PiccException e) {
                LogStaticWrapper.getLog().v("authentication failure! Error: " + e.getErrMsg());
                return false;
            }
        } else {
            LogStaticWrapper.getLog().v("Authentication only Support ULTRALIGHT_C and ULTRALIGHT_EV1");
            throw new PiccException(EPiccException.DEVICES_ERR_NO_SUPPORT);
        }
    }

    /**
     * A setup failure is swallowed, so the following exchange still runs with the reader's
     * existing setup.
     */
    private void configureReader(byte flag) {
        PiccBridge.PiccExchangeParams piccExchangeParams = new PiccBridge.PiccExchangeParams();
        piccExchangeParams.setWriteFlag((byte) 1);
        piccExchangeParams.setValue(flag);
        try {
            picc.setupPicc((byte) 0x57, piccExchangeParams);
        } catch (PiccException e) {
        }
    }

    public int getType() {
        if (picc == null) {
            return TYPE_UNKNOWN;
        }
        return type;
    }

    /**
     * Sends READ_CMD with the page number and returns the raw reply as received.
     */
    public byte[] readPages(int pageOffset) throws PiccException {
        checkPage(pageOffset);
        final byte READ_CMD = (byte) 0x30;
        byte[] command = new byte[2];

        command[0] = READ_CMD;
        command[1] = (byte) pageOffset;
        return transceive(command);
    }

    /**
     * Uses default flag 3; writePage passes 1 instead.
     */
    public byte[] transceive(byte[] data) throws PiccException {
        return transceive(data, (byte) 3);
    }

    /**
     * Frames WRITE_CMD, the page and the data into one command and discards the reply, so only an
     * exception signals failure.
     */
    public void writePage(int pageOffset, byte[] data) throws PiccException {
        checkPage(pageOffset);

        final byte WRITE_CMD = (byte) 0xA2;
        byte[] command = new byte[2 + data.length];

        command[0] = WRITE_CMD;
        command[1] = (byte) pageOffset;
        System.arraycopy(data, 0, command, 2, data.length);
        transceive(command, (byte) 1);
    }

    /**
     * Unlike MifareClassic, this does not test picc for null; get only builds instances when a
     * reader exists.
     */
    public byte[] transceive(byte[] data, byte flag) throws PiccException {
        configureReader(flag);
        return picc.cmdExchange(data, 20);
    }

}
