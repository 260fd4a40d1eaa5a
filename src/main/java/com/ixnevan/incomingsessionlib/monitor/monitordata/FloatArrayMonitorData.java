package com.ixnevan.incomingsessionlib.monitor.monitordata;

/**
 * The type Float array monitor data.
 */
public class FloatArrayMonitorData extends MonitorData {

	private final float[] value;

	/**
	 * Instantiates a new Float array monitor data.
	 *
	 * @param value the value
	 */
	public FloatArrayMonitorData(float[] value) {
		// Flags the value as an array so describeValue prints it as "[1.0, 2.5]".
		super(MonitorDataType.FloatArray, true);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return this.value;
	}
}
