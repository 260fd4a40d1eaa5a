/*
 * Reuses the parent reader implementation unchanged and only reports a different model name, the
 * string "I_SERIES_2" taken from the enum constant's name.
 */
package com.brivetor.device.iseries;

import android.content.Context;

import com.brivetor.device.enums.EloPlatform;

/**
 * The Honeywell barcode reader on an I-Series: driven over USB through HEDC like the one of the
 * PayPoint 2.
 */
public class BarCodeReaderHoneywellImpl extends com.brivetor.device.paypoint2_0.BarCodeReaderImpl {
    public BarCodeReaderHoneywellImpl(Context context) {
        super(context);
    }

    @Override
    public String getModelName() {
        return EloPlatform.I_SERIES_2.toString();
    }
}
