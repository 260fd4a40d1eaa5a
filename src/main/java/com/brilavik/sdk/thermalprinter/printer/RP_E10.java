/*
 * Configures the RP-E10 printer. The constructor fixes the printer ID.
 */
package com.brilavik.sdk.thermalprinter.printer;

import com.brilavik.sdk.thermalprinter.PrinterException;

/**
  * RP-E10型プリンタの設定情報を保持するクラス
  *
  *
  */
public class RP_E10 extends PosPrinter {
    // プリンタID
    public static final byte PRINTER_ID = (byte)0x1a;

    private static final byte[] REAL_TIME_COMMAND =
        new byte[] { 0x1d, 0x28, 0x44, 0x03, 0x00, 0x14, 0x01, 0x01 };

    /** コンストラクタ(USB etc) */
    public RP_E10(int portType, int baudrate, int word, int stop, int parity) {
        super(portType, baudrate, word, stop, parity);
        mPrinterID = PRINTER_ID;
    }

    /**
      * リアルタイムコマンドを設定します。
      * @throws PrinterException プリンタ機能設定に失敗した場合
      */
    @Override
    protected void setRealTimeCommand() throws PrinterException {
        // Unlike RP_D10, this reads no current settings and no reply. The same bytes are sent on
        // every call.
        mPortManager.send(1, REAL_TIME_COMMAND, mSendTimeout);
    }
}
