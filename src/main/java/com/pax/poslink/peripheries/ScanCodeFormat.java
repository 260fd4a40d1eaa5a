/*
 * Holds barcode format labels as string constants; interface fields are implicitly public static
 * final. Some values differ from their constant names: CODE_128 holds "C128" and
 * CODE_2TO5_INTERLEAVED holds "I25", so match on the value, not the name.
 */
package com.pax.poslink.peripheries;

public interface ScanCodeFormat {
    String NEC25 = "NEC25";
    String CODE_128 = "C128";

    String UPC_E = "UPC-E";
    String UPC_A = "UPC-A";
    String UPC = "UPC";
    String EAN_13 = "EAN-13";
    String EAN_8 = "EAN-8";
    String MSI = "MSI";
    String CHINAPOST = "CHINAPOST";
    String CODEBLOCK_F = "CODEBLOCK F";
    String GS1_DATABAR = "GS1 DATABAR";
    String CODE_2TO5_INTERLEAVED = "I25";

    String STRAIGHT_25 = "STRAIGHT 25";
    String MATRIX_25 = "MATRIX 25";
    String CODE39 = "C39";
    String CODABAR = "CodaBar";
    String CODE93 = "C93";
    String C11 = "C11";

    String TELEPEN = "TELEPEN";
    String HK25 = "HK25";

    String HAXIN = "HAXIN";
    String TRIOPTIC = "TRIOPTIC";

    String QR_CODE = "QR CODE";
    String DATA_MATRIX = "DATA MATRIX";
    String PDF417 = "PDF417";
    String AZTEC = "AZTEC";
    String MAXICODE = "MAXICODE";
    String MICROPDF = "MICROPDF";
    String POSTAL = "POSTAL";
    String US_POSTAL = "US POSTAL";
}
