package com.brivetor.device.paypointRefresh;

import android.content.Context;

import com.brivetor.device.peripherals.CashDrawer;

/**
 * The cash drawer of the PayPoint.
 */
public class CashDrawerImpl implements CashDrawer {
    private final Context context;

    public CashDrawerImpl(Context context) {
        this.context = context;
    }
}
