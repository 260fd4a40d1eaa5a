/*
 * Holds the Android Context given at construction and nothing else; it has no reader operations of
 * its own.
 */
package com.jalmetro.paypoint.register2.barcodereader;

import android.content.Context;

/**
 * The PayPoint 2 barcode reader handle. The reader itself is driven over USB by the HEDC
 * connection of its user, so this only keeps the context it belongs to.
 */
public class BarcodeReader {
    private final Context mContext;

    public BarcodeReader(Context context) {
        mContext = context;
    }
}
