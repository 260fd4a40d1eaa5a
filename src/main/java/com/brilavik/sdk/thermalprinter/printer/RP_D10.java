/*
 * Configures the RP-D10 printer. The constructor chooses the printer ID from btFlag.
 * setRealTimeCommand reads the printer's function settings and checks bit 0x04 of setting byte 12,
 * and if that bit is clear, it writes the byte back with the bit set. The settings reply can
 * arrive over several receive calls. checkPrinterResponse gathers it in mReceiveData from a 0x0e
 * byte up to a 0x00 byte, then packs each pair of low nibbles into one byte of the caller's
 * buffer.
 */
package com.brilavik.sdk.thermalprinter.printer;

import com.brilavik.sdk.thermalprinter.PrinterException;

import java.util.Date;

/**
  * RP-D10型プリンタの設定情報を保持するクラス
  *
  *
  */
public class RP_D10 extends PosPrinter {
    // プリンタID
    public static final byte PRINTER_ID = (byte)0x1c;
    // プリンタID
    public static final byte PRINTER_ID_BT = (byte)0x1e;

    // Selcet real time command
    private static final byte ENABLE_SELECT_REAL_TIME_COMMAND = 0x04;

    // プリンタ機能設定変更
    private byte[] mChangeFunctionSetting = new byte[] { 0x12, 0x77, 0x0D, 0x00, 0x00 };
    // プリンタ機能設定読み出し
    private static final byte[] RESPONSE_FUNCTION_SETTING = new byte[] { 0x12, 0x6C, 0x00 };
    // プリンタ機能設定応答ID
    public static final int COMMAND_RESPONSE_FUNCTION_SETTING = 2000;
    // 機能設定データ中のコマンド設定位置
    private static final int INDEX_COMMAND_SETTING = 12;

    /** コンストラクタ(USB etc) */
    public RP_D10(int portType, int baudrate, int word, int stop, int parity, int btFlag) {
        super(portType, baudrate, word, stop, parity);

        // A nonzero btFlag selects PRINTER_ID and zero selects PRINTER_ID_BT.
        if(btFlag != 0) {
            mPrinterID = RP_D10.PRINTER_ID;
        } else {
            mPrinterID = RP_D10.PRINTER_ID_BT;
        }
    }

    /**
      * リアルタイムコマンドを設定します。
      * @throws PrinterException プリンタ機能設定に失敗した場合
      */
    @Override
    protected void setRealTimeCommand() throws PrinterException {
        // Unread input is flushed first so the reply is not mixed with earlier bytes.
        deleteReceiveData(1);
        mPortManager.send(1, RESPONSE_FUNCTION_SETTING, mSendTimeout);

        // 40 bytes hold the 80 collected bytes after each pair is packed into one byte.
        byte[] responseFunctionSetting = new byte[40];
        analyzeReceiveData(responseFunctionSetting, COMMAND_RESPONSE_FUNCTION_SETTING);

        if((responseFunctionSetting[INDEX_COMMAND_SETTING] & ENABLE_SELECT_REAL_TIME_COMMAND) != ENABLE_SELECT_REAL_TIME_COMMAND) {
            // Byte 3 of the change command gets the current setting with the bit added; for
            // example 0x01 becomes 0x05. The array is a field, so this value stays for later
            // calls, and nothing is sent if the bit is already set.
            mChangeFunctionSetting[3] = (byte)(responseFunctionSetting[INDEX_COMMAND_SETTING] | ENABLE_SELECT_REAL_TIME_COMMAND);
            mPortManager.send(1, mChangeFunctionSetting, mSendTimeout);
        }
    }
    /**
      * リアルタイムコマンド使用設定時の受信データ解析をします。
      * @param receiveData 受信データ
      * @param responseID レスポンスID
      * @throws PrinterException 受信失敗した場合
      */
    protected void analyzeReceiveData(byte[] receiveData, int responseID) throws PrinterException {
        byte[] readBuff = null;
        int receiveID = 0;
        boolean receiveFlag = false;
        if(responseID == COMMAND_RESPONSE_FUNCTION_SETTING) {
            mReceiveData = new byte[80];
            mReceiveOffset = 0;
            receiveID = 1;
        }
        // One deadline covers all receive calls. Once it has passed, receive throws a timeout, so
        // the loop ends either with a complete reply or with an exception.
        long endTime = new Date().getTime() + mReceiveTimeout;
        do {
            long currentTime = new Date().getTime();
            int timeout = (int)(endTime - currentTime);
            readBuff = mPortManager.receive(receiveID, timeout);
            receiveFlag = checkPrinterResponse(receiveData, readBuff, responseID);
        } while(receiveFlag != true);
    }
    /**
      * 受信データからプリンタステータスを解析します。
      * @param receiveData 受信データ
      * @param recieveBuff 受信バッファ
      * @param responseID レスポンスID
      * @return true:解析完了 false:継続受信が必要
      * @throws PrinterException 受信失敗した場合
      */
    private boolean checkPrinterResponse(byte[] receiveData, byte[] recieveBuff, int responseID) throws PrinterException {
        boolean matchFlag = false;
        if(recieveBuff != null && recieveBuff.length != 0) {
            if(responseID == COMMAND_RESPONSE_FUNCTION_SETTING) {
                byte rawData = 0x00;
                for(int index = 0; index < recieveBuff.length; index++) {
                    rawData = (byte)(recieveBuff[index] & 0xff);
                    // A 0x0e byte restarts collection, so any earlier partial data is overwritten.
                    if(rawData == 0x0e) {
                        mReceiveOffset = 0;
                    } else if(rawData == 0x00) {
                        // 2バイトずつ下位4ビットを組み合わせて1バイトに復元
                        int dataOffset = 0;
                        // All 80 slots are unpacked, and slots that were not filled are 0. For
                        // example, stored bytes 0x33, 0x31 give (0x1 << 4) + 0x3 = 0x13, with the
                        // second byte's nibble as the high one. receiveData must hold at least 40
                        // bytes.
                        for(int offset = 0; offset < mReceiveData.length; offset += 2) {
                            receiveData[dataOffset] = (byte)((((byte)(mReceiveData[offset + 1] & 0x0f)) << 4) + (byte)(mReceiveData[offset] & 0x0f));
                            dataOffset++;
                        }
                        matchFlag = true;
                        // Any bytes after the 0x00 in the same chunk are ignored.
                        break;
                    } else {
                        mReceiveData[mReceiveOffset++] = recieveBuff[index];
                    }
                }
            }
        }
        return matchFlag;
    }
}
