package com.ixnevan.incomingsessionlib.monitor.local.data;

import com.ixnevan.incomingsessionlib.monitor.monitordata.MonitorData;
import com.ixnevan.incomingsessionlib.monitor.monitordata.MonitorDataType;

/**
 * The type Object monitor data.
 */
public class ObjectMonitorData extends MonitorData {

	private final Object value;

	/**
	 * Instantiates a new Object monitor data.
	 *
	 * @param value the value
	 */
	public ObjectMonitorData(Object value) {
		// Always reports DataObject and not an array, even when the wrapped value is itself an
		// array.
		super(MonitorDataType.DataObject, false);
		this.value = value;
	}

	@Override
	public Object getValue() {
		// Returns the wrapped object as given, which may be null; describeValue then prints
		// "null".
		return this.value;
	}
}
