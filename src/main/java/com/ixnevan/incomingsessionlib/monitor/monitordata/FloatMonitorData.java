package com.ixnevan.incomingsessionlib.monitor.monitordata;

/**
 * The type Float monitor data.
 */
public class FloatMonitorData extends MonitorData {

	/**
	 * Primitive field, so getValue always returns a boxed Float and is never null.
	 */
	private final float value;

	/**
	 * Instantiates a new Float monitor data.
	 *
	 * @param value the value
	 */
	public FloatMonitorData(float value) {
		super(MonitorDataType.Float, false);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return this.value;
	}

	/**
	 * Gets float value.
	 *
	 * @return the float value
	 */
	public float getFloatValue()
	{
		return this.value;
	}
}
