package com.brivetor.device.paypointRefresh;

import android.content.Context;

import com.brivetor.device.peripherals.CFD;

/**
 * The two-line customer facing display of the PayPoint.
 */
public class CFDImpl implements CFD {
    private final Context context;

    public CFDImpl(Context context) {
        this.context = context;
    }
}
