/*
 * Callback host of the authorize command; EnterPinStep casts its host to this type to announce PIN
 * entry.
 */
package com.pax.posproto.aidl.poslink.callback.authorizecard;

import com.pax.posproto.aidl.poslink.callback.CallbackHost;

/**
 * Application callback of AuthorizeCard: the terminal is ready for the PIN.
 */
public interface AuthorizeCallback extends CallbackHost {
    void onEnterPinStart();
}
