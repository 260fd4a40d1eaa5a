package com.ixnevan.incomingsessionlib.monitor.monitordata;

/**
 * The enum Monitor data type.
 */
public enum MonitorDataType {

	/**
	 * Undefined monitor data type.
	 */
/*0*/Undefined(0),
	/**
	 * String monitor data type.
	 */
/*1*/String(1),
	/**
	 * String array monitor data type.
	 */
/*2*/StringArray(2),
	/**
	 * Boolean monitor data type.
	 */
/*3*/Boolean(3),
	/**
	 * Boolean array monitor data type.
	 */
/*4*/BooleanArray(4),
	/**
	 * Integer monitor data type.
	 */
/*5*/Integer(5),
	/**
	 * Integer array monitor data type.
	 */
/*6*/IntegerArray(6),
	/**
	 * Long monitor data type.
	 */
/*7*/Long(7),
	/**
	 * Long array monitor data type.
	 */
/*8*/LongArray(8),
	/**
	 * Float monitor data type.
	 */
/*9*/Float(9),
	/**
	 * Float array monitor data type.
	 */
/*10*/FloatArray(10),
	/**
	 * Double monitor data type.
	 */
/*11*/Double(11),
	/**
	 * Double array monitor data type.
	 */
/*12*/DoubleArray(12),
	/**
	 * Data object monitor data type.
	 */
/*13*/DataObject(13);

	/**
	 * Numeric code fixed per constant, matching the declaration order from 0 to 13; keep both in
	 * step when adding types.
	 */
	private final int value;

	MonitorDataType(int value) {
		this.value = value;
	}

	/**
	 * Gets value.
	 *
	 * @return the value
	 */
	public int getValue() {
		// Returns the fixed code, for example DoubleArray gives 12, not anything derived from
		// ordinal().
		return value;
	}
}
