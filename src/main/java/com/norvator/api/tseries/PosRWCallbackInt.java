package com.norvator.api.tseries;

/**
 * Port-bound listener that receives the raw data read from its port.
 */
public abstract class PosRWCallbackInt implements CallbackInt {
    private int mPortId;

    public int getPortId(){
        return mPortId;
    }

    public void setPortId(int portId){
        this.mPortId = portId;
    }

    public abstract void onPortDataReceived(final int portId, final byte[] data, final int len);
}
