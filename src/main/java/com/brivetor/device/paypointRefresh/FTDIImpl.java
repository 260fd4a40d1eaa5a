/*
 * Exposes the peripheral manager's ttyUSB calls through the FTDI interface, logging each exception
 * instead of throwing it. The expected order is open, which returns a descriptor or -1, then read
 * and write, then close with that descriptor. Each of close, read and write does nothing when
 * handed -1.
 */
package com.brivetor.device.paypointRefresh;

import android.content.Context;
import android.util.Log;

import com.brivetor.device.peripherals.FTDI;
import com.jalmetro.library.EloPeripheralManager;

public class FTDIImpl implements FTDI {
    private Context context;
    private String TAG = FTDIImpl.class.getSimpleName();
    private EloPeripheralManager mEloManager = null;

    public FTDIImpl(Context context) {
        this.context = context;
        mEloManager = new EloPeripheralManager(this.context, null);
    }

    @Override
    public String[] getDevicesList() {
        // Stays null when listing throws, so callers must handle null as well as an empty array.
        String[] mDevices = null;
        try {
            mDevices = mEloManager.ttyUSB_getDevicesList();
        } catch (Exception ex) {
            Log.e(TAG, "Exception, ex: " + ex);
        }

        return mDevices;
    }

    @Override
    public int open(String deviceName, int mode,int baudRate) {
        int mFD;
        try {
            mFD = mEloManager.ttyUSB_open(deviceName, mode, baudRate);
        } catch (Exception ex) {
            // -1 marks a failed open, and the other methods check for it.
            mFD = -1;
            Log.e(TAG, "Exception, ex: " + ex);
        }
        return mFD;
    }

    @Override
    public void close(int mFd) {
        if(mFd == -1)
            return;

        try {
            mEloManager.ttyUSB_close(mFd);
        } catch (Exception ex) {
            Log.e(TAG, "Exception, ex: " + ex);
        }
    }

    @Override
    public int read(int mFd, byte [] buf) {
        // -1 is returned both for the -1 descriptor and when the read throws. Otherwise the
        // manager's count is returned.
        int count =-1;
        if(mFd == -1){
            return count;
        }
        try {
            count = mEloManager.ttyUSB_read(mFd, buf);
        } catch (Exception ex) {
            Log.e(TAG, "Exception, ex: " + ex);
        }
        return count;
    }

    @Override
    public void write(int mFd,byte[] buf,int size){
        // A -1 descriptor from a failed open makes the write silently do nothing.
        if(mFd == -1)
            return;

        try {
            mEloManager.ttyUSB_write(mFd,buf,buf.length);

        } catch (Exception ex) {
            Log.e(TAG, "Exception, ex: " + ex);
        }
    }
}
