/*
 * Static logging front end. The per-level methods and exceptionLog forward to LogWrapperBinding,
 * and the setup methods forward to LogWrapper. The static block registers this class with the
 * binding when the class is first loaded, before any log call can run. The hex helpers turn sent
 * or received messages into printable text, and they produce nothing unless logging is enabled.
 */
package com.pax.poscomm.utils;

import android.content.Context;

import com.pax.log.LogWrapperBinding;
import com.pax.poscomm.constant.CommConst;

public class CommLog {

	/**
	 * Local copies of the levels, changed only by setLogLevel and read back by the two getters.
	 * Both start at 8.
	 */
	private static int write_level = 8;
	private static int print_level = 8;

	static {
		LogWrapperBinding.registerLog(CommLog.class);
	}

	public CommLog() {
	}

	public static void oneTimeInitAndroid(Context context) {
		LogWrapper.oneTimeInitAndroid(context);
	}

	public static void oneTimeInitJava() {
		LogWrapper.oneTimeInitJava();
	}

	public static void setLogName(String logName) {
		LogWrapper.setLogName(logName);
	}

	public static void setLogMaxSize(int logMaxSize) {
		LogWrapper.setLogMaxSize(logMaxSize);
	}

	public static void setLogMaxDay(int logMaxDay) {
		LogWrapper.setLogMaxDay(logMaxDay);
	}

	public static void setLogDir(String logDir) {
		LogWrapper.setLogDir(logDir);
	}

	/**
	 * Stores the levels locally, then passes them on. A print level below 8 prints a warning stack
	 * trace to standard error but is still applied.
	 */
	public static void setLogLevel(int printLevel, int writeLevel) {
		print_level = printLevel;
		write_level = writeLevel;
		if (printLevel < 8) {
			new Exception("Warning! You should close console log in release mode").printStackTrace();
		}
		LogWrapper.initLogLevel(printLevel, writeLevel);
	}

	public static void v(String log) {
		LogWrapperBinding.vtf(log);
	}

	public static void d(String log) {
		LogWrapperBinding.dtf(log);
	}

	public static void print(String log) {
	}

	public static void i(String log) {
		LogWrapperBinding.itf(log);
	}

	public static void e(String log) {
		LogWrapperBinding.etf(log);
	}

	public static void exceptionLog(Throwable e) {
		LogWrapperBinding.ttf(e);
	}

	public static int getLogPrintLevel() {
		return print_level;
	}

	public static int getLogWriteLevel() {
		return write_level;
	}

	/**
	 * True when the binding reports that either console printing or file writing is enabled.
	 */
	public static boolean isLoggable() {
		return LogWrapperBinding.isPrintable() || LogWrapperBinding.isWritable();
	}

	public static String getLogPath() {
		return LogWrapper.getLogFileParentPath();
	}

	public static String getLogStartName() {
		return LogWrapper.getLogStartName();
	}

	/**
	 * Keeps characters 0x20 to 0x7F and writes any other as two hex digits of its low eight bits
	 * in brackets, so "A\n" becomes "A[0a]". It returns an empty string when nothing is loggable,
	 * which skips the work.
	 */
	public static String getHexString(String src) {
		StringBuilder result = new StringBuilder();
		if (CommLog.isLoggable()) {
			for (int i = 0; i < src.length(); i++) {
				if (src.charAt(i) >= 0x20 && src.charAt(i) <= 0x7F) {
					result.append(src.charAt(i));
				} else {
					result.append("[");
					result.append(Integer.toHexString((src.charAt(i) >> 4) & 0xF));
					result.append(Integer.toHexString((src.charAt(i)) & 0xF));
					result.append("]");
				}
			}
		}
		return result.toString();
	}

	public static String convert2Hex(byte[] src, int offset, int len, int type) {
		return convert2Hex("", src, offset, len, type);
	}

	public static String convert2Hex(String str, int type) {
		// Type 0 labels the text as sent, and any other value labels it as received.
		if (type == 0) {
			return "Send Message =" + getHexString(str);
		} else {
			return "Receive Message =" + getHexString(str);
		}
	}

	public static String convert2Hex(String prefix, byte[] src, int offset, int len, int type) {
		// The bytes are decoded with CommConst.BYTE_TO_STRING_CHARSET. The prefix is joined before
		// escaping, so its own control characters are escaped too.
		return convert2Hex(prefix + new String(src, offset, len, CommConst.BYTE_TO_STRING_CHARSET), type);
	}
}
