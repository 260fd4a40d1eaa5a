package com.brivetor.device.paypointRefresh;

import android.content.Context;
import android.util.Log;

import com.brivetor.device.peripherals.CFD;
import com.jalmetro.library.EloPeripheralManager;

/**
 * The two-line customer facing display of the PayPoint, driven through EloPeripheralManager.
 * Exceptions are logged rather than thrown.
 */
public class CFDImpl implements CFD {
    private final Context context;
    private String TAG = CFDImpl.class.getSimpleName();
    private EloPeripheralManager mEloManager;

    public CFDImpl(Context context) {
        this.context = context;
        mEloManager = new EloPeripheralManager(this.context, null);
    }

    @Override
    public void clear() {
        try {
            mEloManager.cfdClear();
        } catch (Exception ex) {
            Log.e(TAG, "Exception, ex: " + ex);
        }
    }

    @Override
    public void setBacklight(boolean on) {
        try {
            mEloManager.cfdSetBacklight(on);
        } catch (Exception ex) {
            Log.e(TAG, "Exception, ex: " + ex);
        }
    }

    @Override
    public void setLine(int line, String text) {
        try {
            mEloManager.cfdSetLine(line, text);
        } catch (Exception ex) {
            Log.e(TAG, "Exception, ex: " + ex);
        }
    }
}
