/*
 * Drives one hardware port through a PortManager class loaded at runtime with NeptuneBase.loadDex,
 * calling its methods by reflection on the object its getInstance returns. The port number is
 * fixed at construction. Vendor exceptions carry an integer exceptionCode, which translateError
 * turns into this class's negative codes, using -99 for codes it does not know. open and reset
 * return these codes, receive returns an empty array on failure, and close and send only log.
 */
package com.pax.poslink.device;

import android.content.Context;

import com.pax.poscomm.posapi.peripheries.NeptuneBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class PaxPortManager {

	/**
	 * Keys are exceptionCode values read from vendor exceptions. Values are the codes this class
	 * returns, and each one is also a key in errorMessages.
	 */
	private static final Map<Integer, Integer> errorCodeMap = MapBuilder2
			.<Integer, Integer>create()
			.put(-16, -116)//CHANNEL IS OCCUPIED
			.put(0x03, -103)//CHANNEL IS NOT OPEN
			.put(0x10, -216)//DEVICE NOT FIND
			.put(0x02, -202)//INVALID CHANNEL NUMBER
			.put(0x05, -205)//NO AVAILABLE PORTS
			.put(-0xFF, -101)//TIMEOUT RECEIVING DATA
			.getMap();

	/**
	 * Turns a code from open, reset or translateError into text. -99 covers vendor codes that
	 * errorCodeMap does not list.
	 */
	public static final Map<Integer, String> errorMessages = MapBuilder2
			.<Integer, String>create()
			.put(-116, "CHANNEL IS OCCUPIED")
			.put(-103, "CHANNEL IS NOT OPEN")
			.put(-216, "DEVICE NOT FIND")
			.put(-202, "INVALID CHANNEL NUMBER")
			.put(-205, "NO AVAILABLE PORTS")
			.put(-101, "TIMEOUT RECEIVING DATA")
			.put(-99, "UNKNOWN ERROR")
			.getMap();

	/**
	 * Passed as the first argument to every vendor call.
	 */
	private byte port = 0x00;
	private Method sendMethod;
	private Method receiveMethod;
	private Method closeMethod;
	private Method openMethod;
	private Method resetMethod;
	private Method txPoolCheckMethod;
	private Object portManager;

	public PaxPortManager(Context context, byte port) {
		this.port = port;

		try {
			// Any failure here is only logged. The fields from the failing lookup onward stay
			// null, so later calls fail: most are caught, but sendChecked throws.
			Class classPortManager = NeptuneBase.loadDex(context).loadClass("com.pax.api.PortManager");
			this.portManager = classPortManager.getMethod("getInstance").invoke(null);
			this.openMethod = classPortManager.getMethod("portOpen", new Class[]{byte.class, String.class});
			this.closeMethod = classPortManager.getMethod("portClose", new Class[]{byte.class});
			this.receiveMethod = classPortManager.getMethod("portRecvs", new Class[]{byte.class, int.class, int.class});
			this.sendMethod = classPortManager.getMethod("portSends", new Class[]{byte.class, byte[].class});
			this.resetMethod = classPortManager.getMethod("portReset", new Class[]{byte.class});
			this.txPoolCheckMethod = classPortManager.getMethod("portTxPoolCheck", new Class[]{byte.class});
		} catch (Exception e) {
			LogStaticWrapper.getLog().exceptionLog(e);
		}

	}

	/**
	 * Returns 0 on success, otherwise a translated code. It returns -1 when the failure has no
	 * readable exceptionCode, for example when there is no cause.
	 */
	public int open(String devName) {
		try {
			openMethod.invoke(portManager, new Object[]{port, devName});
			return 0;
		} catch (Exception e) {
			try {
				// getCause unwraps the InvocationTargetException from Method.invoke to reach the
				// vendor exception.
				return translateError(e.getCause());
			} catch (Exception codeError) {
				LogStaticWrapper.getLog().exceptionLog(e);
				return -1;
			}
		}
	}

	/**
	 * Unlike send, this lets every failure propagate, including the InvocationTargetException that
	 * wraps the vendor error.
	 */
	public void sendChecked(byte[] data) throws Exception {
		sendMethod.invoke(portManager, port, data);
	}

	public boolean isTxPoolReady() {
		try {
			// The vendor result is cast to byte, and 0 means ready. Any failure is logged and
			// reported as not ready.
			return ((byte) txPoolCheckMethod.invoke(portManager, port)) == 0;
		} catch (Exception e) {
			LogStaticWrapper.getLog().exceptionLog(e);
		}
		return false;
	}

	public int reset() {
		try {
			resetMethod.invoke(portManager, port);
			return 0;
		} catch (Exception e) {
			try {
				int error = translateError(e.getCause());
				// -103 (channel not open) is returned without logging. Other codes are logged
				// first.
				if (error != -103) {
					LogStaticWrapper.getLog().exceptionLog(e);
				}

				return error;
			} catch (Exception codeError) {
				// If the error has no readable code, reset reports 0, as if it succeeded.
				return 0;
			}
		}
	}

	public void close() {
		try {
			closeMethod.invoke(portManager, port);
		} catch (Exception e) {
			try {
				// -202 ends close silently. Every other failure, including one without a code, is
				// logged.
				if (translateError(e.getCause()) == -202) {
					return;
				}
			} catch (Exception codeError) {
			}
			LogStaticWrapper.getLog().exceptionLog(e);
		}

	}

	public void send(byte[] data) {
		try {
			sendMethod.invoke(portManager, port, data);
		} catch (Exception e) {
			LogStaticWrapper.getLog().exceptionLog(e);
		}

	}

	/**
	 * On failure it always returns an empty array: -101 (timeout) and -99 return without logging,
	 * and other failures are logged first. A timeout and an error therefore look the same to the
	 * caller.
	 */
	public byte[] receive(int maxLen, int timeoutMillseconds) {
		try {
			return (byte[]) receiveMethod.invoke(portManager, port, maxLen, timeoutMillseconds);
		} catch (Exception e) {
			try {
				int error = translateError(e.getCause());
				switch (error) {
					case -101:
						//timeout
						return new byte[0];
					case -99:
						return new byte[0];
				}
			} catch (Exception codeError) {
			}

			LogStaticWrapper.getLog().exceptionLog(e);
			return new byte[0];
		}
	}

	/**
	 * Throws if e is null or has no public int exceptionCode field, and every caller catches that.
	 * For example, 0x10 gives -216, while an unmapped 7 logs "PortManager Error=7" and returns
	 * -99.
	 */
	private static int translateError(Throwable e) throws NoSuchFieldException, IllegalAccessException {
		Class clazz = e.getClass();
		Field fieldErrorCode = clazz.getField("exceptionCode");
		int code = fieldErrorCode.getInt(e);
		if (errorCodeMap.containsKey(code)) {
			return errorCodeMap.get(code);
		} else {
			LogStaticWrapper.getLog().e("PortManager Error=" + code);
			return -99;
		}
	}
}
