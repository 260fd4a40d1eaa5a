package com.ixnevan.teamviewerlib.bcommands.parameter;

import android.util.SparseArray;

/**
 * Immutable 4 byte value. This is a simple 4-byte value which can be used as
 * parameter payload. You can use {@link #of(int)} to create a {@link IntValue}
 * in order to get a cached instance of an int value.
 */
public class IntValue {
	/** Type of value. Zero means non-initialized. */
	public final int kind;
	/** Four byte value */
	public final int value;
	/** The value was not set and is ignored. */
	public final static IntValue EMPTY;

	private final static SparseArray<IntValue> cache;

	/**
	 * Returns a int value which can be used as parameter to commands.
	 * 
	 * @param value
	 *            the int value to store
	 * @return cached parameter value with int value.
	 */
	public final static IntValue of(int value) {
		// Only 0 to 31 are cached; any other value gets a fresh instance, so equality must use
		// value and kind.
		IntValue v = cache.get(value);
		if (v == null) {
			return new IntValue(4, value);
		}
		return v;
	}

	private IntValue(int kind, int value) {
		this.kind = kind;
		this.value = value;
	}

	public final boolean isInt() {
		// EMPTY has kind 0, so isInt() is false for it even though its value is 0.
		return kind == 4;
	}
	
	static {
		cache = new SparseArray<IntValue>(32);
		for (int i = 0; i < 32; i++) {
			cache.put(i, new IntValue(4, i));
		}
		EMPTY = new IntValue(0, 0);
	}
}
