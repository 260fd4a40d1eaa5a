/*
 * Holds one settable peripheral reference for subclasses; it starts null, and setPeripheralComm
 * may replace or clear it.
 */
package com.norvator.api.tseries.base;

/**
 * Base of the printer and scanner drivers: the peripheral whose port the driver talks through,
 * set by the printer or scanner control (null while none is in use).
 */
public abstract class PeripheralImplBase {
    protected BasePosPeripheral mPeripheralComm = null;

    public void setPeripheralComm(BasePosPeripheral peripheralComm) {
        mPeripheralComm = peripheralComm;
    }
}
