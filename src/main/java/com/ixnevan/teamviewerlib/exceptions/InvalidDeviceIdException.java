/*
 * Checked exception that passes only a message string up to its Throwable superclass.
 */
package com.ixnevan.teamviewerlib.exceptions;

/**
 * The device reports an identifier that is known to be invalid.
 */
public class InvalidDeviceIdException extends Exception
{
    public InvalidDeviceIdException(String message)
    {
        super(message);
    }
}
