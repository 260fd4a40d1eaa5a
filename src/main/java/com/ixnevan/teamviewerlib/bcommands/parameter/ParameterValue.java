package com.ixnevan.teamviewerlib.bcommands.parameter;

/**
 * Generic abstract class for a parameter value. Extend this class and add a
 * wrapper constructor passing the parameter. Do not add any setter methods to
 * avoid mutability.
 * 
 * @param <S>
 *            the type of storage.
 */
public abstract class ParameterValue<S> {
	public final S data;
	public final int length;

	ParameterValue(int length, S data) {
		this.length = length;
		this.data = data;
	}

	/**
	 * Returns true if the length of the parameter is greater than zero.
	 * 
	 * @return true if data is set
	 */
	public final boolean hasData() {
		// Decided by length alone; data may be non-null while this returns false.
		return length > 0;
	}
}
