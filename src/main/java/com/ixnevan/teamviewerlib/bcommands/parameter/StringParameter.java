package com.ixnevan.teamviewerlib.bcommands.parameter;

/**
 * Immutable string parameter.
 * 
 */
public class StringParameter extends ParameterValue<String> {
	/** The string value has no characters (length = 0). */
	public final static StringParameter EMPTY = new StringParameter(0, "");

	/**
	 * Creates a new parameter value.
	 * 
	 * @param length
	 *            actual length of data.
	 * @param data
	 *            the value
	 */
	public StringParameter(int length, String data) {
		// EMPTY holds an empty string with length 0, so hasData() is false for it.
		super(length, data);
	}
}
