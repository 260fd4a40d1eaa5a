package com.norvator.api.tseries;

/**
 * A listener bound to one port ID.
 */
public interface CallbackInt {
    int getPortId();

    void setPortId(int portId);
}
