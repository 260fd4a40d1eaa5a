package com.ixnevan.incomingrcsharedlib.communication;

/**
 * Phase of a remote pointer (touch) event; the value is the phase number of the touch command.
 */
public enum PointerAction {
    Down(0),
    Move(1),
    Up(2);

    private final int value;

    PointerAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for a phase number that no action has.
     */
    public static PointerAction fromValue(int value) {
        for (PointerAction action : values()) {
            if (action.value == value)
                return action;
        }
        return null;
    }
}
