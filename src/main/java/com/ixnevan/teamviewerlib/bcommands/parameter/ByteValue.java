package com.ixnevan.teamviewerlib.bcommands.parameter;

import android.util.SparseArray;

/**
 * Immutable one byte value. This is a simple one-byte value which can be used
 * as parameter payload. You can use {@link #of(byte)} to create a
 * {@link ByteValue} in order to get a cached instance of a byte value.
 */
public class ByteValue {
    private static final SparseArray<ByteValue> cache;
    /** One byte value */
    public final byte value;
    /** The value was not set and is ignored. */
    public final static ByteValue EMPTY;
    /** Type of value. */
    public final int kind;

    /**
     * Returns a byte value which can be used as parameter to commands.
     * 
     * @param value the byte value to store
     * @return cached parameter value with byte value.
     */
    public final static ByteValue of(byte value) {
        // Only 0 to 15 are cached; negative bytes and 16 or more get a new instance each call, so
        // compare by value, not reference.
        ByteValue v = cache.get(value);
        if (v == null) {
            return new ByteValue(1, value);
        }
        return v;
    }

    private ByteValue(int kind, byte value) {
        this.kind = kind;
        this.value = value;
    }

    static {
        cache = new SparseArray<ByteValue>(16);
        for (int i = 0; i < 16; i++) {
            // Cached values use kind 1, the same kind that of() uses for uncached values.
            cache.put(i, new ByteValue(1, (byte) i));
        }
        EMPTY = new ByteValue(0, (byte) 0);
    }
}
