package com.ixnevan.incomingsessionlib.monitor.monitordata;

/**
 * The type String monitor data.
 */
public class StringMonitorData extends MonitorData {

	/**
	 * Stored as given; a null string is allowed and describeValue prints it as "null".
	 */
	private final String value;

	/**
	 * Instantiates a new String monitor data.
	 *
	 * @param value the value
	 */
	public StringMonitorData(String value) {
		super(MonitorDataType.String, false);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return this.value;
	}

	/**
	 * Gets string value.
	 *
	 * @return the string value
	 */
	public String getStringValue()
	{
		return value;
	}
}
