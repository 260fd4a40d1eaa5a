/*
 * Checked exception that adds the rejected parameter and value to the method exception and appends
 * them to the message as parameter=value.
 */
package com.brivetor.device.exceptions;

/**
 * The peripheral method does not accept this value of one of its parameters.
 */
public class UnsupportedPeripheralMethodValueException extends UnsupportedPeripheralMethodException {
    private final String parameter;
    private final String value;

    public UnsupportedPeripheralMethodValueException(String message, String peripheral, String method,
                                                     String parameter, String value) {
        // This constructor takes the peripheral before the method, and the super call passes them
        // in the parent's order, method first.
        super(message + ": " + parameter + "=" + value, method, peripheral);
        this.parameter = parameter;
        this.value = value;
    }

    public String getParameter() {
        return parameter;
    }

    public String getValue() {
        return value;
    }
}
