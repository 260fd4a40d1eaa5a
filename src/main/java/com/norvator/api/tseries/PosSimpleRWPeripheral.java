/*
 * Peripheral for a COM port name and port id whose listeners are kept in the shared
 * PosRWCallbackIntMgr rather than in this object.
 */
package com.norvator.api.tseries;

import com.norvator.api.tseries.base.BasePosPeripheral;

public class PosSimpleRWPeripheral extends BasePosPeripheral {
    public PosSimpleRWPeripheral(String comport, int portid) {
        super(comport, portid);
    }

    @Override
    public void addListener(CallbackInt l) {
        // Listeners that are not PosRWCallbackInt are ignored, and removing such a listener
        // returns false.
        if ((l instanceof PosRWCallbackInt))
            PosRWCallbackIntMgr.getInstance().addListener(l);
    }

    @Override
    public boolean removeListener(CallbackInt l) {
        boolean bResult = false;
        if ((l instanceof PosRWCallbackInt))
            bResult = PosRWCallbackIntMgr.getInstance().removeListener(l);

        return bResult;
    }

    @Override
    public boolean removeListener(int listener_id) {
        return PosRWCallbackIntMgr.getInstance().removeListener(listener_id);
    }
}
