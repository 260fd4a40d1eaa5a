/*
 * Reuses the parent keyboard reader implementation and reports "I_SERIES_2" as its model name,
 * whatever platform it runs on.
 */
package com.brivetor.device.iseries;

import android.content.Context;

import com.brivetor.device.enums.EloPlatform;

/**
 * The NUMA barcode reader on an I-Series: the same keyboard-only reader as on the PayPoint
 * refresh.
 */
public class BarCodeReaderNumaImpl extends com.brivetor.device.paypointRefresh.BarCodeReaderImpl {
    public BarCodeReaderNumaImpl(Context context) {
        super(context);
    }

    @Override
    public String getModelName() {
        return EloPlatform.I_SERIES_2.toString();
    }
}
