package com.ixnevan.teamviewerlib.bcommands.parameter;

/**
 * Immutable 8 byte value. This is a simple 8-byte value which can be used as
 * parameter payload.
 */
public class LongValue {
    /** Type of value. Zero means non-initialized. */
    public final int kind;
    /** Eight byte value */
    public final long value;
    /** The value was not set and is ignored. */
    public final static LongValue EMPTY;

    /**
     * The constructor is public, so any kind may be passed; nothing restricts it to 0 or 8.
     */
    public LongValue(int kind, long value) {
        this.kind = kind;
        this.value = value;
    }

    static {
        // Kind 0 marks the value as unset, so EMPTY differs from a real zero of a non-zero kind.
        EMPTY = new LongValue(0, 0);
    }
}
