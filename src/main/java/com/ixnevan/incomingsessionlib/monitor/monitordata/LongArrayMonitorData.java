package com.ixnevan.incomingsessionlib.monitor.monitordata;

/**
 * The type Long array monitor data.
 */
public class LongArrayMonitorData extends MonitorData {

	private final long[] value;

	/**
	 * Instantiates a new Long array monitor data.
	 *
	 * @param value the value
	 */
	public LongArrayMonitorData(long[] value) {
		// Flags the value as an array; the array is stored and returned as given, so callers share
		// it.
		super(MonitorDataType.LongArray, true);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return this.value;
	}

	/**
	 * Gets long array value.
	 *
	 * @return the long array value
	 */
	public long[] getLongArrayValue()
	{
		return value;
	}
}
