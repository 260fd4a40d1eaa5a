/*
 * Holds module sizes for three code types in one enum, and each constant's value is its size.
 * Barcode widths run from 2 to 6, QR sizes from 2 to 11 and PDF417 widths from 2 to 8.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * 各コード種別のモジュールサイズを列挙した列挙型です。<br>
 * 
 * <br>
 * This enumeration type sets module size for each code type.
 * 
 * @see com.brilavik.sdk.thermalprinter.command.PrintBarcodeCommand
 * @see com.brilavik.sdk.thermalprinter.command.PrintQrCodeCommand
 * @see com.brilavik.sdk.thermalprinter.command.PrintPdf417Command
 */
public enum ModuleSize {
    BARCODE_MODULE_WIDTH_2(2),
    BARCODE_MODULE_WIDTH_3(3),
    BARCODE_MODULE_WIDTH_4(4),
    BARCODE_MODULE_WIDTH_5(5),
    BARCODE_MODULE_WIDTH_6(6),
    /**
     * Values overlap across groups, so QR_MODULE_SIZE_2 and BARCODE_MODULE_WIDTH_2 both return 2.
     * Only the constant name marks the group.
     */
    QR_MODULE_SIZE_2(2),
    QR_MODULE_SIZE_3(3),
    QR_MODULE_SIZE_4(4),
    QR_MODULE_SIZE_5(5),
    QR_MODULE_SIZE_6(6),
    QR_MODULE_SIZE_7(7),
    QR_MODULE_SIZE_8(8),
    QR_MODULE_SIZE_9(9),
    QR_MODULE_SIZE_10(10),
    QR_MODULE_SIZE_11(11),
    PDF417_MODULE_WIDTH_2(2),
    PDF417_MODULE_WIDTH_3(3),
    PDF417_MODULE_WIDTH_4(4),
    PDF417_MODULE_WIDTH_5(5),    
    PDF417_MODULE_WIDTH_6(6),    
    PDF417_MODULE_WIDTH_7(7),
    PDF417_MODULE_WIDTH_8(8);

    private int mValue;

    private ModuleSize(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
