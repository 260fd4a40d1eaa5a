/*
 * Tracks which left and right Shift, Control and Alt keys are held and turns that into Android
 * KeyEvent meta-state flags. The constructor marks the six side-specific entries released,
 * setKeyState updates an entry, and getModifierFlags reads only those six. The static
 * getExtendedKeyCode does not use that state: it maps a generic modifier plus its side-specific
 * code to Android's left or right key code.
 */
package com.ixnevan.incomingsessionlib.rsmodules;

import android.util.SparseBooleanArray;
import android.view.KeyEvent;

import com.ixnevan.corelib.shared.VirtualKey;
import com.ixnevan.incomingrcsharedlib.communication.KeyAction;

public class ModifierKeyState {
    /**
     * The generic codes (shift, control, alt) only select a branch in getExtendedKeyCode.
     */
    private static final int shiftKeyCode = VirtualKey.VK_SHIFT.getValue();
    private static final int leftShiftKeyCode = VirtualKey.VK_LSHIFT.getValue();
    private static final int rightShiftKeyCode = VirtualKey.VK_RSHIFT.getValue();
    private static final int controlKeyCode = VirtualKey.VK_CONTROL.getValue();
    private static final int leftControlKeyCode = VirtualKey.VK_LCONTROL.getValue();
    private static final int rightControlKeyCode = VirtualKey.VK_RCONTROL.getValue();
    private static final int altKeyCode = VirtualKey.VK_ALT.getValue();
    private static final int leftAltKeyCode = VirtualKey.VK_LALT.getValue();
    private static final int rightAltKeyCode = VirtualKey.VK_RALT.getValue();
    private final SparseBooleanArray modifierStates = new SparseBooleanArray(6);

    public ModifierKeyState() {
        resetStates();
    }

    /**
     * Entries are keyed by scanCode and virtualCode is not read, so a press counts toward the
     * flags only if scanCode equals one of the side-specific values; any action other than Down
     * records released.
     */
    public void setKeyState(int virtualCode, KeyAction keyState, int scanCode) {
        modifierStates.put(scanCode, keyState == KeyAction.Down);
    }

    public int getModifierFlags() {
        // Android KeyEvent meta state flags (side-specific flag combined with the generic one)
        int modifierFlags = 0;
        // E.g. left Shift and right Control held gives META_SHIFT_LEFT_ON | META_SHIFT_ON |
        // META_CTRL_RIGHT_ON | META_CTRL_ON; with both Shifts held, META_SHIFT_ON is set just
        // once.
        if (modifierStates.get(leftShiftKeyCode))
            modifierFlags |= KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_ON;
        if (modifierStates.get(rightShiftKeyCode))
            modifierFlags |= KeyEvent.META_SHIFT_RIGHT_ON | KeyEvent.META_SHIFT_ON;
        if (modifierStates.get(leftControlKeyCode))
            modifierFlags |= KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_ON;
        if (modifierStates.get(rightControlKeyCode))
            modifierFlags |= KeyEvent.META_CTRL_RIGHT_ON | KeyEvent.META_CTRL_ON;
        if (modifierStates.get(leftAltKeyCode))
            modifierFlags |= KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_ON;
        if (modifierStates.get(rightAltKeyCode))
            modifierFlags |= KeyEvent.META_ALT_RIGHT_ON | KeyEvent.META_ALT_ON;

        return modifierFlags;
    }

    public void resetStates() {
        // Writes false instead of clearing the map, so entries stored for other codes remain.
        modifierStates.put(leftShiftKeyCode, false);
        modifierStates.put(rightShiftKeyCode, false);
        modifierStates.put(leftControlKeyCode, false);
        modifierStates.put(rightControlKeyCode, false);
        modifierStates.put(leftAltKeyCode, false);
        modifierStates.put(rightAltKeyCode, false);
    }

    /**
     * E.g. (VK_SHIFT, VK_RSHIFT) gives KEYCODE_SHIFT_RIGHT; any other generic code, or a side code
     * from a different modifier such as (VK_SHIFT, VK_LCONTROL), falls through to 0, which is
     * KeyEvent.KEYCODE_UNKNOWN.
     */
    public static int getExtendedKeyCode(int virtualCode, int effectiveCode) {
        if (virtualCode == shiftKeyCode) {
            if (effectiveCode == leftShiftKeyCode)
                return KeyEvent.KEYCODE_SHIFT_LEFT;
            if (effectiveCode == rightShiftKeyCode)
                return KeyEvent.KEYCODE_SHIFT_RIGHT;
        } else if (virtualCode == controlKeyCode) {
            if (effectiveCode == leftControlKeyCode)
                return KeyEvent.KEYCODE_CTRL_LEFT;
            if (effectiveCode == rightControlKeyCode)
                return KeyEvent.KEYCODE_CTRL_RIGHT;
        } else if (virtualCode == altKeyCode) {
            if (effectiveCode == leftAltKeyCode)
                return KeyEvent.KEYCODE_ALT_LEFT;
            if (effectiveCode == rightAltKeyCode)
                return KeyEvent.KEYCODE_ALT_RIGHT;
        }

        return 0;
    }
}
