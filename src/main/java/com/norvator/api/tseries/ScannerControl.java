/*
 * Binds a scanner implementation to the peripheral registered for a port id and records that port
 * until release; every type value yields ScannerOpticonImpl.
 */
package com.norvator.api.tseries;

import com.norvator.api.tseries.base.BasePeripheralManager;
import com.norvator.api.tseries.base.BasePosPeripheral;
import com.norvator.api.tseries.base.PeripheralImplBase;
import com.norvator.api.tseries.intf.IScanner;

public class ScannerControl {
    public static final int SCANNER_TYPE_OPTICON = 0;

    private int mPortId = -1;

    private BasePeripheralManager mPeripheralManager;

    private IScanner mScannerImpl;

    public ScannerControl(BasePeripheralManager peripheralManager)
    {
        mPeripheralManager = peripheralManager;
    }

    void initScanner(int portId, int printertype)
    {
        if(mPeripheralManager == null) return;

        if(printertype == SCANNER_TYPE_OPTICON) {
            mScannerImpl = new ScannerOpticonImpl();
        }else{
            mScannerImpl = new ScannerOpticonImpl();
        }

        if(mScannerImpl != null) {
            BasePosPeripheral comm = mPeripheralManager.getPeripheral(portId);
            // Only a PosSimpleRWPeripheral is attached; if no comm link is set,
            // ScannerOpticonImpl.init returns without registering a data listener.
            if(comm instanceof PosSimpleRWPeripheral) ((PeripheralImplBase)mScannerImpl).setPeripheralComm(comm);
            mScannerImpl.init();
            this.mPortId = portId;
        }
    }

    void releaseScanner()
    {
        // Must follow a successful initScanner: mScannerImpl is used without a null check, so a
        // second call throws NullPointerException.
        mScannerImpl.release();
        ((PeripheralImplBase)mScannerImpl).setPeripheralComm(null);
        mScannerImpl = null;
        this.mPortId = -1;
    }

    IScanner getScannerIntf()
    {
        return mScannerImpl;
    }

    public int getUsePortId() {return mPortId;}
}
