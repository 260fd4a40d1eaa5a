/*
 * Listener for key events on the secure keypad.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount;

/**
 * Security code entry events.
 */
public interface EnterSecurityCallback {
    void onAddedSecurityCharacter();

    void onDeletedSecurityCharacter();
}
