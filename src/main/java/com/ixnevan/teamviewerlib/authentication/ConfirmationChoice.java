package com.ixnevan.teamviewerlib.authentication;

/**
 * User confirmation value
 *
 */
public enum ConfirmationChoice {
    /**
     * getValue returns these numbers, so they must stay 0 for deny and 1 for accept.
     */
    CONFIRMATION_DENY(0),
    CONFIRMATION_ACCEPT(1);
    private final int value;

    /**
     * Constructor for ConfirmationChoice with one parameter
     * @param aValue the value to use for constructing enum
     */
    private ConfirmationChoice(int aValue) {
        value = aValue;
    }
    
    /**
     * Returns value of enum
     * @return value of enum
     */
    public int getValue() {
        return value;
    }
}
