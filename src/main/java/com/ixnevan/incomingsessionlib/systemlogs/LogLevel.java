package com.ixnevan.incomingsessionlib.systemlogs;

/**
 * Ordered by severity in steps of 100 so the values compare by magnitude.
 */
public enum LogLevel
{
    /**
     * Used for entries whose severity is not known.
     */
    Unknown(0),
    Debugging(100),
    Info(200),
    Warning(300),
    Error(400),
    CritialError(500);

    LogLevel(int value)
    {
        mLevel = value;
    }

    public int getValue()
    {
        return mLevel;
    }

    private final int mLevel;
}
