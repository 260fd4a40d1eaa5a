/*
 * Callback host of GetPINBlock; GetPINBlockEnterPinStep casts its host to this type.
 */
package com.pax.posproto.aidl.poslink.callback.getpinblock;

import com.pax.posproto.aidl.poslink.callback.CallbackHost;

/**
 * Application callback of GetPINBlock: the terminal is ready for the PIN.
 */
public interface GetPINBlockCallback extends CallbackHost {
    void onEnterPinStart();
}
