/*
 * Wraps a MIFARE Classic-style card behind one API that runs in one of two modes, chosen at
 * construction. The CardInfo factory takes a local reader from PiccBridge and derives type and
 * size from the card's SAK byte. Block reads, writes, value operations and raw exchanges then go
 * straight to that reader. The Context factory leaves picc null, so the same read, write and
 * operate calls are instead packed into a PosLink ManageRequest built from the shared RemoteParam.
 * Whether picc is null is the only switch between the modes, and the size and type getters return
 * 0 or TYPE_UNKNOWN in remote mode.
 */
package com.pax.poslink.peripheries.tech;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.device.ByteArrayUtils;
import com.pax.poslink.device.PiccApi;
import com.pax.poslink.device.PiccBridge;
import com.pax.poslink.exceptions.EPiccException;
import com.pax.poslink.exceptions.PiccException;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Arrays;

public class MifareClassic extends BasicTechnology {
    /**
     * Used only in remote mode: the Context constructor creates it, and each remote call sets its
     * comm setting and request before ProcessTrans.
     */
    private PosLink posLink;
    /**
     * Read by every remote read, write and operate call, so it must be non-null before them. It is
     * set by the Context factory or by setRemoteParam.
     */
    private RemoteParam remoteParam;

    /**
     * Local reader handle. A null value marks remote mode, and the methods test it to pick their
     * path.
     */
    private PiccApi picc;
    /**
     * Supplies the serial info passed to m1Authenticate. It is null in remote mode, where
     * authentication returns before reaching it.
     */
    private CardInfo cardInfo;
    /**
     * Set only by the SAK switch in the local constructor. size is in bytes and drives
     * getBlockCount and getSectorCount.
     */
    private int type;
    private int size;

    /**
     * Remote-mode constructor. picc and cardInfo stay null, and type and size stay 0.
     */
    private MifareClassic(Context context, RemoteParam remote) {
        this.posLink = new PosLink(context);
        remoteParam = remote;
    }

    /**
     * Local-mode constructor. It fetches the reader from PiccBridge again, which get has already
     * checked is non-null. Only the last byte of the SAK array is examined, so the array must be
     * non-empty.
     */
    private MifareClassic(CardInfo cardInfo) {
        picc = PiccBridge.getInstance(null);
        this.cardInfo = cardInfo;
        byte[] sakData = cardInfo.getSak();
        byte sak = sakData[sakData.length - 1];
        // Each listed SAK byte selects a type and a byte size. For example, 0x18 gives
        // TYPE_CLASSIC with SIZE_4K, which means 256 blocks in 40 sectors.
        switch (sak) {
            case (byte) 0x01:
                type = TYPE_CLASSIC;
                size = SIZE_1K;
                break;
            case (byte) 0x09:
                type = TYPE_CLASSIC;
                size = SIZE_MINI;
                break;
            case (byte) 0x08:
                type = TYPE_CLASSIC;
                size = SIZE_1K;
                break;
            case (byte) 0x88:
                type = TYPE_CLASSIC;
                size = SIZE_1K;
                break;
            case (byte) 0x38:
                type = TYPE_CLASSIC;
                size = SIZE_4K;
                break;
            case (byte) 0x18:
                type = TYPE_CLASSIC;
                size = SIZE_4K;
                break;
            case (byte) 0x10:
                type = TYPE_PLUS;
                size = SIZE_2K;
                break;
            case (byte) 0x11:
                type = TYPE_PLUS;
                size = SIZE_4K;
                break;
            case (byte) 0x28:
                type = TYPE_CLASSIC;
                size = SIZE_1K;
                break;
            case (byte) 0x98:
                type = TYPE_PRO;
                size = SIZE_4K;
                break;
            case (byte) 0xB8:
                type = TYPE_PRO;
                size = SIZE_4K;
                break;
            default:
                // Any other SAK value aborts construction with an unchecked exception, which get
                // does not catch.
                throw new RuntimeException("Tag incorrectly enumerated as MIFARE Classic, SAK = " + cardInfo.getSak());
        }
    }

    public static final byte[] KEY_DEFAULT = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
    /**
     * Sizes are in bytes: sectors × 4 blocks × 16 bytes. That makes MINI 320, 1K 1024 and 2K 2048.
     * 4K is 4096, made of 32 four-block sectors (2048) plus 8 sixteen-block sectors (2048).
     */
    public static final int SIZE_MINI = 5 * 16 * 4;
    public static final int SIZE_1K = 16 * 16 * 4;
    public static final int SIZE_2K = 32 * 16 * 4;
    public static final int SIZE_4K = 4096;
    /**
     * size / BLOCK_SIZE gives the block count, and writeBlock accepts exactly this many bytes.
     */
    public static final int BLOCK_SIZE = 16;

    /**
     * Values that getType returns. TYPE_UNKNOWN is returned only when there is no local reader.
     */
    public static final int TYPE_CLASSIC = 0;
    public static final int TYPE_PLUS = 1;
    public static final int TYPE_PRO = 2;
    public static final int TYPE_UNKNOWN = -1;

    /**
     * Pairs each value operation with the byte sent to the local reader's m1Operate and the
     * M1Command string sent in remote mode, so operate takes one argument for both paths.
     */
    public enum OperationCommand {
        OPERATION_INCREASE((byte) 0x2B, "2"),
        OPERATION_DECREASE((byte) 0x2D, "3"),
        OPERATION_BACKUP((byte) 0x3E, "4");

        private OperationCommand(byte operateType, String command) {
            this.operateType = operateType;
            this.command = command;
        }

        private byte operateType;
        private String command;

        public String getCommand() {
            return command;
        }

        public byte getOperateType() {
            return operateType;
        }
    }

    /**
     * Settings copied into each remote ManageRequest: the timeout, password and password type,
     * plus the comm setting applied to PosLink before each call. The no-argument constructor
     * leaves timeout at 0 and the rest null, and remote calls pass these values through as they
     * are.
     */
    public static class RemoteParam {
        private int timeout;
        private String password;
        private int passwordType;

        private CommSetting commSetting;

        public RemoteParam(int timeout, String password, int passwordType, CommSetting commSetting) {
            this.timeout = timeout;
            this.password = password;
            this.passwordType = passwordType;
            this.commSetting = commSetting;
        }

        public RemoteParam() {
        }

        public CommSetting getCommSetting() {
            return commSetting;
        }

        public String getPassword() {
            return password;
        }

        public int getPasswordType() {
            return passwordType;
        }

        public int getTimeout() {
            return timeout;
        }

        public void setCommSetting(CommSetting commSetting) {
            this.commSetting = commSetting;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setPasswordType(int passwordType) {
            this.passwordType = passwordType;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }
    }

    /**
     * Writes the given flag into the reader's exchange setup ahead of a raw exchange. A failure
     * here is ignored, so the exchange then runs with whatever setup the reader already had.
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

    /**
     * Blocks 0..255 cover the largest (4K) layout, and each fits the single byte that the reader
     * calls take.
     */
    private static void checkBlock(int block) throws PiccException {
        if (block < 0 || block >= 256) {
            throw new PiccException(EPiccException.PARAMETER_ERROR
                    .setErrMsgEn("PARAMETER ERROR# block out of bounds: " + block));
        }
    }

    /**
     * Sectors 0..39 match the 4K layout: 32 four-block sectors followed by 8 sixteen-block
     * sectors.
     */
    private static void checkSector(int sector) throws PiccException {
        if (sector < 0 || sector >= 40) {
            throw new PiccException(EPiccException.PARAMETER_ERROR
                    .setErrMsgEn("PARAMETER ERROR# sector out of bounds: " + sector));
        }
    }

    /**
     * Returns null, after logging, when the card does not report MIFARE_CLASSIC or no local reader
     * exists. An unrecognised SAK still throws from the constructor.
     */
    public static MifareClassic get(CardInfo info) {
        if (!info.hasTech(Technology.MIFARE_CLASSIC) || PiccBridge.getInstance(null) == null) {
            LogStaticWrapper.getLog().v("The card is not a MifareClassic");
            return null;
        }
        return new MifareClassic(info);
    }

    /**
     * Always builds a remote-mode instance. Nothing is sent until a read, write or operate call.
     */
    public static MifareClassic get(Context context, RemoteParam param) {
        return new MifareClassic(context, param);
    }

    /**
     * Produces lowercase hex with two digits per byte, e.g. {0x0A, 0xFF} -> "0aff". Returns null
     * for a null or empty array. writeBlock uses it to send a 16-byte block as 32 characters.
     */
    private String bytesToHex(byte[] b) {
        StringBuilder hex = new StringBuilder("");
        if (b == null || b.length == 0) {
            return null;
        }
        for (int i = 0; i < b.length; i++) {
            String tmp = Integer.toHexString(b[i] & 0xFF);
            if (tmp.length() < 2) {
                hex.append(0);
            }
            hex.append(tmp);
        }
        return hex.toString();
    }

    /**
     * Parses pairs of hex digits, and an odd trailing digit is dropped, e.g. "0A1" -> {0x0A}.
     * Null, empty or unparsable input yields an empty array rather than an exception.
     */
    private static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        if (hex.length() == 0) {
            return new byte[0];
        }
        try {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * A sector outside 0..39 gives false. In remote mode the method returns true without
     * contacting a card. Locally it authenticates against the sector's first block (e.g. sector 33
     * -> block 144) and reports reader errors as false.
     */
    public boolean authenticateSectorWithKeyA(int sector, byte[] key) {
        try {
            checkSector(sector);
        } catch (PiccException e) {
            LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyA failure! Error: " + e.getErrMsg());
            return false;
        }
        if (picc == null) {
            return true;
        }
        try {
            picc.m1Authenticate((byte) 0x41, (byte) sectorToBlock(sector), key, cardInfo.getSerialInfo());
            LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyA success");
            return true;
        } catch (PiccException e) {
            LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyA failure! Error: " + e.getErrMsg());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same flow as the key A variant; only the first byte passed to m1Authenticate differs.
     */
    public boolean authenticateSectorWithKeyB(int sector, byte[] key) {
        try {
            checkSector(sector);
        } catch (PiccException e) {
            LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyB failure! Error: " + e.getErrMsg());
            return false;
        }
        if (picc == null) {
            return true;
        }
        try {
            picc.m1Authenticate((byte) 0x42, (byte) sectorToBlock(sector), key, cardInfo.getSerialInfo());
            LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyB success");
            return true;
        } catch (PiccException e) {
            LogStaticWrapper.getLog().v("AuthenticateSectorWithKeyB failure! Error: " + e.getErrMsg());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Inverse of sectorToBlock. Blocks below 128 fall four to a sector; later blocks fall sixteen
     * to a sector after sector 32. For example, block 10 -> 2 and block 150 -> 32 + 22/16 = 33.
     * Out-of-range blocks give -1.
     */
    public int blockToSector(int block) {
        try {
            checkBlock(block);
        } catch (PiccException e) {
            return -1;
        }
        return block < 128 ? block / 4 : 32 + (block - 128) / 16;
    }

    /**
     * Derived from the SAK size, e.g. SIZE_1K gives 1024 / 16 = 64 blocks. Returns 0 in remote
     * mode, where no size is known.
     */
    public int getBlockCount() {
        if (picc == null) {
            return 0;
        }
        return size / BLOCK_SIZE;
    }

    /**
     * Depends only on the sector number, so it also answers in remote mode. Returns -1 for sectors
     * outside 0..39.
     */
    public int getBlockCountInSector(int sector) {
        try {
            checkSector(sector);
        } catch (PiccException e) {
            return -1;
        }
        if (sector < 32) {
            return 4;
        } else {
            return 16;
        }
    }

    /**
     * Maps the SAK-derived byte size back to its sector count, e.g. SIZE_4K -> 32 + 8 = 40.
     */
    public int getSectorCount() {
        if (picc == null) {
            return 0;
        }
        switch (size) {
            case SIZE_1K:
                return 16;
            case SIZE_2K:
                return 32;
            case SIZE_4K:
                return 40;
            case SIZE_MINI:
                return 5;
            default:
                return 0;
        }
    }

    public int getSize() {
        if (picc == null) {
            return 0;
        }
        return size;
    }

    public int getType() {
        if (picc == null) {
            return TYPE_UNKNOWN;
        }
        return type;
    }

    /**
     * Applies a value operation to blockNo, with updateBlockNo as the second block. Locally the
     * int becomes big-endian bytes left-aligned in a 4-byte buffer. Remotely the decimal value is
     * sent instead, along with both block numbers and the command string.
     */
    public void operate(int blockNo, int value, int updateBlockNo, OperationCommand operationCommand) throws PiccException {
        checkBlock(blockNo);

        // Pads the hex form to even length so hexToBytes keeps every digit. For example, 256 ->
        // "100" -> "0100" -> {0x01, 0x00}, stored as {0x01, 0x00, 0, 0}. Zero gives {0x00}, and a
        // negative value gives all 8 hex digits, so the result never exceeds 4 bytes.
        byte[] blockValue = hexToBytes((Integer.toHexString(value).length() % 2 == 0 ? "" : "0") + Integer.toHexString(value));
        byte[] inData = new byte[4];
        Arrays.fill(inData, (byte) 0);
        ByteArrayUtils.copyAt(inData, 0, blockValue, blockValue.length);

        // Remote path, shared in shape with readBlock and writeBlock. A failed PosLink round trip
        // throws with code 100000, and any ManageResponse code other than 000000 throws with that
        // code.
        if (picc == null) {
            ManageRequest manageRequest = new ManageRequest();
            manageRequest.TimeOut = remoteParam.getTimeout() + "";
            manageRequest.TransType = manageRequest.ParseTransType("MIFARECARD");
            manageRequest.M1Command = operationCommand.getCommand();
            manageRequest.BlockNo = blockNo + "";
            manageRequest.UpdateBlockNo = updateBlockNo + "";
            manageRequest.Password = remoteParam.getPassword();
            manageRequest.PasswordType = remoteParam.getPasswordType() + "";
            manageRequest.BlockValue = value + "";

            posLink.SetCommSetting(remoteParam.getCommSetting());
            posLink.ManageRequest = manageRequest;
            ProcessTransResult result = posLink.ProcessTrans();
            if (result.Code != ProcessTransResult.ProcessTransResultCode.OK) {
                throw new PiccException("100000", "POSLINK ERROR: " + result.Msg);
            } else {
                ManageResponse manageResponse = posLink.ManageResponse;
                if (!"000000".equals(manageResponse.ResultCode)) {
                    throw new PiccException(manageResponse.ResultCode, "WriteBlock ERROR: " + manageResponse.ResultTxt);
                }
            }
        } else {
            picc.m1Operate(operationCommand.getOperateType(), (byte) blockNo, inData, (byte) updateBlockNo);
        }

    }

    /**
     * Locally returns the reader's block bytes directly. Remotely it sends M1Command "0" and
     * decodes the response's hex BlockValue, so a malformed value yields an empty array.
     */
    public byte[] readBlock(int block) throws PiccException {
        checkBlock(block);
        if (picc == null) {
            ManageRequest manageRequest = new ManageRequest();
            manageRequest.TimeOut = remoteParam.getTimeout() + "";
            manageRequest.TransType = manageRequest.ParseTransType("MIFARECARD");
            manageRequest.M1Command = "0";
            manageRequest.BlockNo = block + "";
            manageRequest.Password = remoteParam.getPassword();
            manageRequest.PasswordType = remoteParam.getPasswordType() + "";
            posLink.SetCommSetting(remoteParam.getCommSetting());
            posLink.ManageRequest = manageRequest;
            ProcessTransResult result = posLink.ProcessTrans();
            if (result.Code != ProcessTransResult.ProcessTransResultCode.OK) {
                throw new PiccException("100000", "POSLINK ERROR: " + result.Msg);
            } else {
                ManageResponse manageResponse = posLink.ManageResponse;
                if (!"000000".equals(manageResponse.ResultCode)) {
                    throw new PiccException(manageResponse.ResultCode, "ReadBlock ERROR: " + manageResponse.ResultTxt);
                } else {
                    return hexToBytes(manageResponse.BlockValue);
                }
            }
        } else {
            return picc.readM1Block((byte) block);
        }
    }

    /**
     * Replaces the settings that later remote calls read. Local-mode paths never consult it.
     */
    public void setRemoteParam(RemoteParam remoteParam) {
        this.remoteParam = remoteParam;
    }

    /**
     * Returns the index of a sector's first block, e.g. sector 5 -> 20 and sector 33 -> 144.
     * Unlike blockToSector, it does no range check.
     */
    public int sectorToBlock(int sector) {
        return sector < 32 ? sector * 4 : 128 + (sector - 32) * 16;
    }

    /**
     * Uses exchange flag 3 and works only with a local reader.
     */
    public byte[] transceive(byte[] data) throws PiccException {
        return transceive(data, (byte) 3);
    }

    /**
     * Requires exactly 16 bytes. The data is copied into a fresh buffer first, so the caller's
     * array is not the one handed on. Remotely the block goes as M1Command "1" with a 32-character
     * hex BlockValue.
     */
    public void writeBlock(int block, byte[] data) throws PiccException {
        checkBlock(block);
        if (data.length != 16) {
            throw new PiccException(EPiccException.PARAMETER_ERROR
                    .setErrMsgEn("PARAMETER ERROR# must write 16-bytes"));
        }
        byte[] blockValue = new byte[16];
        Arrays.fill(blockValue, (byte) 0);
        ByteArrayUtils.copyAt(blockValue, 0, data, data.length);

        if (picc == null) {
            ManageRequest manageRequest = new ManageRequest();
            manageRequest.TimeOut = remoteParam.getTimeout() + "";
            manageRequest.TransType = manageRequest.ParseTransType("MIFARECARD");
            manageRequest.M1Command = "1";
            manageRequest.BlockNo = block + "";
            manageRequest.Password = remoteParam.getPassword();
            manageRequest.PasswordType = remoteParam.getPasswordType() + "";
            manageRequest.BlockValue = bytesToHex(blockValue);

            posLink.SetCommSetting(remoteParam.getCommSetting());
            posLink.ManageRequest = manageRequest;
            ProcessTransResult result = posLink.ProcessTrans();
            if (result.Code != ProcessTransResult.ProcessTransResultCode.OK) {
                throw new PiccException("100000", "POSLINK ERROR: " + result.Msg);
            } else {
                ManageResponse manageResponse = posLink.ManageResponse;
                if (!"000000".equals(manageResponse.ResultCode)) {
                    throw new PiccException(manageResponse.ResultCode, "WriteBlock ERROR: " + manageResponse.ResultTxt);
                }
            }
        } else {
            picc.writeM1Block((byte) block, blockValue);
        }
    }

    /**
     * Works only with a local reader; otherwise it throws DEVICES_ERR_NO_SUPPORT. The flag is
     * written into the reader setup before the bytes are exchanged.
     */
    public byte[] transceive(byte[] data, byte flag) throws PiccException {
        if (picc == null) {
            throw new PiccException(EPiccException.DEVICES_ERR_NO_SUPPORT);
        }
        configureReader(flag);
        return picc.cmdExchange(data, 20);
    }
}
