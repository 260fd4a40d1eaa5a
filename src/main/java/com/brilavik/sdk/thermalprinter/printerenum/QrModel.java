/*
 * Maps QR model 1 or 2 to the value the command sends, equal to the model number.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * QR code model.
 */
public enum QrModel {
    QR_MODEL_1(0x01),
    QR_MODEL_2(0x02);

    private int mValue;

    private QrModel(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
