package com.ixnevan.incomingsessionlib.monitor.monitordata;

/**
 * The type Integer array monitor data.
 */
public class IntegerArrayMonitorData extends MonitorData {

	private final int[] value;

	/**
	 * Instantiates a new Integer array monitor data.
	 *
	 * @param value the value
	 */
	public IntegerArrayMonitorData(int[] value) {
		// Flags the value as an array so describeValue prints it as "[1, 2, 3]" via joinInts.
		super(MonitorDataType.IntegerArray, true);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return this.value;
	}
}
