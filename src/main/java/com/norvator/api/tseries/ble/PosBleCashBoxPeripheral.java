/*
 * Replaces the base handling of incoming data: each chunk read from the connector only triggers
 * the status listener with the port ID. kickCashdrawer writes the single command byte through the
 * connector.
 */
package com.norvator.api.tseries.ble;

import android.util.Log;

import com.norvator.api.tseries.base.BasePosPeripheral;

/**
 * The cash box of the BLE terminal: each status notification is passed on, and a kick command
 * opens the drawer.
 */
public class PosBleCashBoxPeripheral extends BasePosPeripheral {
    private static final String TAG = "TSeriesAPI-" + PosBleCashBoxPeripheral.class.getSimpleName();
    private static final byte CASHBOX_KICK = 0x01;

    public interface OnStatusUpdatedListener {
        boolean onStatusUpdated(int portID);
    }

    private OnStatusUpdatedListener mStatusListener;

    public PosBleCashBoxPeripheral(String deviceName, int portId) {
        super(deviceName, portId);
    }

    public void setStatusNotify(OnStatusUpdatedListener listener) {
        mStatusListener = listener;
    }

    public void kickCashdrawer() {
        // Skipped silently when there is no connector, which is the case before connection and
        // after close.
        if (mConnector == null) {
            return;
        }
        try {
            mConnector.write(new byte[]{CASHBOX_KICK}, 0, 1);
        } catch (Exception e) {
            // Write failures are logged and not passed on to the caller.
            Log.e(TAG, "kick cash drawer failed", e);
        }
    }

    @Override
    protected void onDataReceived(byte[] buffer, int size) {
        // The bytes are ignored, and the base listeners and the shared port manager are not called
        // for this peripheral.
        if (mStatusListener != null) {
            mStatusListener.onStatusUpdated(mPortId);
        }
    }
}
