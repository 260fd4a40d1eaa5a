package com.ixnevan.teamviewerlib.bcommands.parameter;

/**
 * A simple flag parameter. This is a immutable flag value. If you need a
 * flag use one of the static instances.
 */
public class ParameterFlag {
	public final boolean enabled;
	/**
	 * Integer representation of boolean values, where 1 is true.
	 */
	public final int value;

	/** The flag is set to false. */
	public final static ParameterFlag UNSET = new ParameterFlag(0, false);
	/** The flag is set to true. */
	public final static ParameterFlag SET = new ParameterFlag(1, false);
	/** The flag is set to true and enabled. */
	public final static ParameterFlag SET_ENABLED = new ParameterFlag(1, true);

	/**
	 * Private so only the three shared instances exist, letting callers compare flags by
	 * reference.
	 */
	private ParameterFlag(int val, boolean enable) {
		this.value = val;
		this.enabled = enable;
	}

	public final boolean isSet() {
		// SET and SET_ENABLED both report set; only enabled tells them apart.
		return value == 1;
	}
}
