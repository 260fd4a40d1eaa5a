/*
 * Extends the PIN listener with a touch event on the PIN pad.
 */
package com.pax.posproto.aidl.poslink.callback.getpinblock;

/**
 * PIN entry events including a touch of the PIN pad.
 */
public interface EnterPinCallBackExpand extends EnterPinCallBack {
    void onTouchPINPad();
}
