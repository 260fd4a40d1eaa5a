/*
 * Listener for PIN key events; AddedPinCharacterStep and ClearPinStep call it.
 */
package com.pax.posproto.aidl.poslink.callback.getpinblock;

/**
 * PIN entry events: a digit was added, the PIN was cleared.
 */
public interface EnterPinCallBack {
    void onAddedPinCharacter();

    void onClearPin();
}
