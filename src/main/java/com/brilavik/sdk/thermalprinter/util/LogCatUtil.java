/*
 * Formats a class, a method and a phase into one line and writes it under the single tag
 * ThermalPrinter.
 */
package com.brilavik.sdk.thermalprinter.util;

import android.util.Log;

/**
 * Debug log of the port classes. kind 0 marks the start of a method, 1 its end and 2 an error.
 */
public class LogCatUtil {
	private static final String TAG = "ThermalPrinter";

	public static void debug(String className, String methodName, int kind) {
		debug(className, methodName, kind, null);
	}

	public static void debug(String className, String methodName, int kind, String message) {
		// For example, debug("BluetoothManager", "close", 1) logs "BluetoothManager#close end"; a
		// null message adds no colon, and only kind 2 goes to warning level.
		String text = className + "#" + methodName + (kind == 0 ? " start" : kind == 1 ? " end" : " error")
				+ (message != null ? ": " + message : "");
		if (kind == 2) {
			Log.w(TAG, text);
		} else {
			Log.d(TAG, text);
		}
	}
}
