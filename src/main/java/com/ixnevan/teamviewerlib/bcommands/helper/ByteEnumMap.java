package com.ixnevan.teamviewerlib.bcommands.helper;

import android.util.SparseArray;

/**
 * Data structure for efficient mapping from a byte code to an enum value. You
 * can use this class to convert from enum values with an assigned code to the
 * enum value.
 * 
 * @param <E>
 *            Enum type.
 */
public class ByteEnumMap<E extends Enum<E> & ByteCodeable> {
    private final SparseArray<E> valuesByCode;
    private final E defaultValue;

    /**
     * Creates a Map using the given enum values and their associated byte code. To get an enum value of a byte code
     * use {@link #fromByte(byte)}.
     * 
     * @param type enum values
     * @param defaultValue default value returned by {@link #fromByte(byte)} if byte code is not mapped
     */
    public ByteEnumMap(Class<E> type, E defaultValue) {
        this.defaultValue = defaultValue;
        E[] enumConstants = type.getEnumConstants();
        valuesByCode = new SparseArray<E>(enumConstants.length);
        for (E v : enumConstants) {
            // The byte is widened with its sign, so a code such as 0xff is stored under key -1,
            // and a duplicate code overwrites the earlier constant.
            valuesByCode.put(v.getByteCode(), v);
        }
    }

    /**
     * Returns enum value associated with the given byte code.
     * 
     * @param code used by enum
     * @return associated enum value or default if code is not mapped
     */
    public E fromByte(byte code) {
        // Any code that no constant declares returns defaultValue, which may be null if the caller
        // passed null.
        return valuesByCode.get(code, defaultValue);
    }
}
