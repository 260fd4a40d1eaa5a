/*
 * Maps the error correction choices of two symbologies to the value that the command takes.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Error correction level: QR code levels L, M, Q, H (as their letters) and PDF417 levels 0 to 8.
 */
public enum ErrorCorrection {
    /**
     * QR and PDF417 constants share this type and their values never overlap, the QR ones lying
     * above 0x40 and the PDF417 ones from 0 to 8, so the caller must pass a constant of the
     * symbology being printed.
     */
    QR_ERROR_CORRECTION_L(0x4C),
    QR_ERROR_CORRECTION_M(0x4D),
    QR_ERROR_CORRECTION_Q(0x51),
    QR_ERROR_CORRECTION_H(0x48),
    PDF417_ERROR_CORRECTION_0(0x00),
    PDF417_ERROR_CORRECTION_1(0x01),
    PDF417_ERROR_CORRECTION_2(0x02),
    PDF417_ERROR_CORRECTION_3(0x03),
    PDF417_ERROR_CORRECTION_4(0x04),
    PDF417_ERROR_CORRECTION_5(0x05),
    PDF417_ERROR_CORRECTION_6(0x06),
    PDF417_ERROR_CORRECTION_7(0x07),
    PDF417_ERROR_CORRECTION_8(0x08);

    private int mValue;

    private ErrorCorrection(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
