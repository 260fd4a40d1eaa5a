package com.ixnevan.incomingsessionlib.monitor.monitordata;

/**
 * The type Boolean monitor data.
 */
public class BooleanMonitorData extends MonitorData {

	/**
	 * Primitive field, so getValue always returns a boxed Boolean and is never null.
	 */
	private final boolean value;

	/**
	 * Instantiates a new Boolean monitor data.
	 *
	 * @param value the value
	 */
	public BooleanMonitorData(boolean value) {
		super(MonitorDataType.Boolean, false);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return this.value;
	}

	/**
	 * Gets boolean value.
	 *
	 * @return the boolean value
	 */
	public boolean getBooleanValue()
	{
		return value;
	}
}
