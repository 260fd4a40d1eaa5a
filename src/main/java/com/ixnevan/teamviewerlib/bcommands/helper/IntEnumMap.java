package com.ixnevan.teamviewerlib.bcommands.helper;

import android.util.SparseArray;

/**
 * Data structure for efficient mapping from a int code to an enum value. You
 * can use this class to convert from enum values with an assigned code to the
 * enum value.
 * 
 * @param <E>
 *            Enum type.
 */
public class IntEnumMap<E extends Enum<E> & IntCodeable> {
    private final SparseArray<E> valuesByCode;
    private final E defaultValue;

    /**
     * Creates a Map using the given enum values and their associated int code. To get an enum value of a int code
     * use {@link #fromInt(int)}.
     * 
     * @param type enum values
     * @param defaultValue default value returned by {@link #fromInt(int)} if int code is not mapped
     */
    public IntEnumMap(Class<E> type, E defaultValue) {
        this.defaultValue = defaultValue;
        E[] enumConstants = type.getEnumConstants();
        valuesByCode = new SparseArray<E>(enumConstants.length);
        for (E v : enumConstants) {
            // A later constant with the same code replaces the earlier one, so declaration order
            // decides which wins.
            valuesByCode.put(v.getIntCode(), v);
        }
    }

    /**
     * Returns enum value associated with the given int code.
     * 
     * @param code used by enum
     * @return associated enum value or default if code is not mapped
     */
    public E fromInt(int code) {
        // Unmapped codes yield defaultValue rather than null unless defaultValue itself is null.
        return valuesByCode.get(code, defaultValue);
    }
}
