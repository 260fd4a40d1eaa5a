package com.ixnevan.corelib.shared;

/**
 * Stand-in for the native core's virtual key table (com.ixnevan.corelib), because that core is a
 * host library that is not built here. Holds the modifier keys the session code asks for, with
 * the Windows virtual key codes that remote partners send.
 */
public enum VirtualKey {
    VK_SHIFT(0x10),
    VK_CONTROL(0x11),
    VK_ALT(0x12),
    VK_LSHIFT(0xA0),
    VK_RSHIFT(0xA1),
    VK_LCONTROL(0xA2),
    VK_RCONTROL(0xA3),
    VK_LALT(0xA4),
    VK_RALT(0xA5);

    private final int value;

    VirtualKey(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
