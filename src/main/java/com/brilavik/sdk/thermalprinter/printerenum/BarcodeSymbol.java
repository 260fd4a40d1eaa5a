/*
 * Maps each barcode symbology constant to the integer code that getValue returns, fixed when the
 * constant is built.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * バーコードシンボルを列挙した列挙型です。<br>
 * 
 * <br>
 * This enumeration type sets a barcode symbol type.
 * 
 * @see com.brilavik.sdk.thermalprinter.command.PrintBarcodeCommand
 */
public enum BarcodeSymbol {
    BARCODE_SYMBOL_UPC_A(0x00), 
    BARCODE_SYMBOL_UPC_E(0x01), 
    BARCODE_SYMBOL_EAN13(0x02), 
    /**
     * JAN13 reuses the EAN13 code, and JAN8 reuses the EAN8 code, so getValue cannot tell these
     * pairs apart.
     */
    BARCODE_SYMBOL_JAN13(0x02),
    BARCODE_SYMBOL_EAN8(0x03),
    BARCODE_SYMBOL_JAN8(0x03), 
    BARCODE_SYMBOL_CODE39(0x04), 
    BARCODE_SYMBOL_CODE93(0x48), 
    BARCODE_SYMBOL_CODE128(0x49), 
    BARCODE_SYMBOL_ITF(0x05), 
    BARCODE_SYMBOL_CODABAR(0x06),
    /**
     * The add-on pair shares one code in the same way.
     */
    BARCODE_SYMBOL_EAN13_ADDON(0x16),
    BARCODE_SYMBOL_JAN13_ADDON(0x16);

    private int mValue;

    private BarcodeSymbol(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
