/*
 * Base for typed monitor values: each subclass passes a MonitorDataType and an array flag to the
 * constructor and supplies getValue, while toString and describeValue turn that value into text.
 * describeValue branches first on the flag, then on the value's runtime array class, and each
 * private join helper builds a comma-separated list, quoting elements only for object arrays.
 */
package com.ixnevan.incomingsessionlib.monitor.monitordata;

/**
 * The type Monitor data.
 */
public abstract class MonitorData {

	private final MonitorDataType type;
	/**
	 * Set by the subclass rather than derived from the value; describeValue trusts it, so a
	 * non-array value passed with true would print its String.valueOf text inside brackets.
	 */
	private final boolean array;

	/**
	 * Instantiates a new Monitor data.
	 *
	 * @param type    the type
	 * @param isArray whether the value is an array
	 */
	public MonitorData(MonitorDataType type, boolean isArray) {
		this.type = type;
		this.array = isArray;
	}

	/**
	 * Gets type.
	 *
	 * @return the type
	 */
	public final MonitorDataType getType() {
		return this.type;
	}

	/**
	 * Whether the value is an array.
	 *
	 * @return the boolean
	 */
	public final boolean isArray() {
		return array;
	}

	/**
	 * Gets value.
	 *
	 * @return the object
	 */
	abstract public Object getValue();

	@Override
	public String toString() {
		// For example, a FloatMonitorData holding 1.5 prints "Type = Float, Value = 1.5".
		String str = "Type = " + getType().name() + ", ";
		str += "Value = " + describeValue();

		return str;
	}

	/**
	 * Describe value string.
	 *
	 * @return the string
	 */
	public String describeValue()
	{
		String str = "";

		Object value = getValue();
		// A null value gives the text "null" without brackets, even when the array flag is set.
		if(value == null)
			str = "null";
		else
		{
			if(isArray())
			{
				str += "[";
				String valueStr = "null";

				// Primitive arrays are never Object[], so the checks cannot overlap; for example,
				// int[]{1, 2} ends up as "[1, 2]".
				if(value instanceof Object[])
					valueStr = joinObjects((Object[])value);
				else if(value instanceof boolean[])
					valueStr = joinBooleans((boolean[])value);
				else if(value instanceof int[])
					valueStr = joinInts((int[])value);
				else if(value instanceof long[])
					valueStr = joinLongs((long[])value);
				else if(value instanceof float[])
					valueStr = joinFloats((float[])value);
				else if(value instanceof double[])
					valueStr = joinDoubles((double[])value);
				else
					valueStr = String.valueOf(value);

				str += valueStr;
				str += "]";
			}
			else
				str = String.valueOf(value);
		}

		return str;
	}

	private String joinObjects(Object[] doubleValue) {
		String str = "";

		if(doubleValue != null) {
			for(Object val : doubleValue) {
				// The first element is detected by the string still being empty, so each element
				// is quoted and later ones get a ", " prefix; {"a", null} yields "a", "null".
				str += (str.equals("")  ? "\"" : ", \"") + String.valueOf(val) + "\"";
			}
		}

		return str;
	}

	private String joinBooleans(boolean[] boolValue) {
		String str = "";

		if(boolValue != null) {
			for(boolean val : boolValue) {
				// The emptiness test works as a first-element check because String.valueOf of a
				// primitive is never empty; {true, false} yields "true, false".
				str += str.equals("") ? String.valueOf(val) : (", " + String.valueOf(val));
			}
		}

		return str;
	}

	private String joinInts(int[] intValue) {
		String str = "";

		if(intValue != null) {
			for(int val : intValue) {
				str += str.equals("") ? String.valueOf(val) : (", " + String.valueOf(val));
			}
		}

		return str;
	}

	private String joinLongs(long[] longValue) {
		String str = "";

		if(longValue != null) {
			for(long val : longValue) {
				str += str.equals("") ? String.valueOf(val) : (", " + String.valueOf(val));
			}
		}

		return str;
	}

	private String joinDoubles(double[] doubleValue) {
		String str = "";

		if(doubleValue != null) {
			for(double val : doubleValue) {
				str += str.equals("") ? String.valueOf(val) : (", " + String.valueOf(val));
			}
		}

		return str;
	}

	private String joinFloats(float[] floatValue) {
		String str = "";

		if(floatValue != null) {
			for(float val : floatValue) {
				str += str.equals("") ? String.valueOf(val) : (", " + String.valueOf(val));
			}
		}

		return str;
	}
}
