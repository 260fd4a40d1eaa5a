/*
 * Implements ScannerHw by reflectively calling a scanner class loaded at runtime through
 * NeptuneBase.loadDex, invoking each method on the object returned by its getInstance. Every
 * operation follows one pattern: invoke the method, and on failure log it, read exceptionCode from
 * the wrapped cause, map it with toScannerError and throw PaxScannerHwException. read also turns
 * the vendor result object into a ScanResult. If the constructor fails, the null fields make every
 * call throw with DEVICES_ERR_UNEXPECTED.
 */
package com.pax.poslink.device;

import android.content.Context;

import com.pax.poscomm.posapi.peripheries.NeptuneBase;
import com.pax.poslink.entity.ScanResult;
import com.pax.poslink.exceptions.EScannerHwException;
import com.pax.poslink.exceptions.PaxScannerHwException;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class ScannerManagerAdapter implements ScannerHw {
	/**
	 * Handles for the scanner methods, each invoked on scannerManager.
	 */
	private Method scanOpenMethod, scanCloseMethod, scanStopMethod, scanReadMethod, getBarcodeMapMethod,
			getScannerSettingsMethod, setBarcodeMapMethod, setScannerSettingsMethod;
	/**
	 * Object returned by the loaded class's static getInstance; every handle is invoked on it.
	 */
	private Object scannerManager;

	public ScannerManagerAdapter(Context context){
		try {
			Class classPortManager = loadScannerClass(context);
			scannerManager = createScannerManager(classPortManager);

			// Lookups run in this order. A missing method leaves its own handle and every later
			// handle null, while earlier handles stay usable.
			scanOpenMethod = classPortManager.getMethod("scanOpen");
			scanCloseMethod = classPortManager.getMethod("scanClose");
			scanStopMethod = classPortManager.getMethod("scanStop");
			scanReadMethod = classPortManager.getMethod("scanRead", int.class);
			getBarcodeMapMethod = classPortManager.getMethod("getBarcodeMap");
			getScannerSettingsMethod = classPortManager.getMethod("getScannerSettings");
			setBarcodeMapMethod = classPortManager.getMethod("setBarcodeMap", Map.class);
			setScannerSettingsMethod = classPortManager.getMethod("setScannerSettings", Map.class);
		} catch (Exception e) {
			logError(e);
		}
	}


	@Override
	public void close() throws PaxScannerHwException {
		try {
			scanCloseMethod.invoke(scannerManager);
		} catch (Exception e) {
			logError(e);
			// getCause unwraps the InvocationTargetException to reach the vendor exception.
			// Failures raised here, such as a null handle, have no cause, so the code becomes -1.
			throw new PaxScannerHwException(toScannerError(getExceptionCode(e.getCause())));
		}
	}

	/**
	 * Returns -1 when the cause is null or has no public int exceptionCode field, which makes
	 * toScannerError fall back to DEVICES_ERR_UNEXPECTED.
	 */
	private static int getExceptionCode(Throwable cause) {
		try {
			return cause.getClass().getField("exceptionCode").getInt(cause);
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	public void stop() throws PaxScannerHwException {
		try {
			scanStopMethod.invoke(scannerManager);
		} catch (Exception e) {
			logError(e);
			throw new PaxScannerHwException(toScannerError(getExceptionCode(e.getCause())));
		}
	}

	@Override
	public Map<String, Integer> getBarcodeMap() throws PaxScannerHwException {
		try {
			// Generic casts are erased, so a map with other value types fails only later, when its
			// entries are read.
			return (Map<String, Integer>) getBarcodeMapMethod.invoke(scannerManager);
		} catch (Exception e) {
			logError(e);
			throw new PaxScannerHwException(toScannerError(getExceptionCode(e.getCause())));
		}
	}

	@Override
	public Map<String, String> getScannerSettings() throws PaxScannerHwException {
		try {
			return (Map<String, String>) getScannerSettingsMethod.invoke(scannerManager);
		} catch (Exception e) {
			logError(e);
			throw new PaxScannerHwException(toScannerError(getExceptionCode(e.getCause())));
		}
	}

	@Override
	public void open() throws PaxScannerHwException {
		try {
			scanOpenMethod.invoke(scannerManager);
		} catch (Exception e) {
			logError(e);
			throw new PaxScannerHwException(toScannerError(getExceptionCode(e.getCause())));
		}
	}

	@Override
	public ScanResult read(int timeout) throws PaxScannerHwException {
		try {
			Object rawResult = scanReadMethod.invoke(scannerManager, timeout);

			ScanResult result = null;
			// A null result becomes a ScanResult with null format and content rather than an
			// error.
			if(rawResult==null) {
				result = new ScanResult(null, null);
			} else {
				// getFormat and getContent are looked up on the result's runtime class. A missing
				// method or a non-String value fails without a cause and ends as
				// DEVICES_ERR_UNEXPECTED.
				Object value = rawResult.getClass().getMethod("getFormat").invoke(rawResult);
				String format = value == null ? null : (String) value;
				value = rawResult.getClass().getMethod("getContent").invoke(rawResult);
				String content = value == null ? null : (String) value;
				result = new ScanResult(format, content);
			}
			return result;
		} catch (Exception e) {
			logError(e);
			throw new PaxScannerHwException(toScannerError(getExceptionCode(e.getCause())));
		}
	}

	@Override
	public void setScannerSettings(Map<String, String> settings) throws PaxScannerHwException {
		try {
			setScannerSettingsMethod.invoke(scannerManager, settings);
		} catch (Exception e) {
			logError(e);
			throw new PaxScannerHwException(toScannerError(getExceptionCode(e.getCause())));
		}
	}

	/**
	 * Maps vendor codes to error values. For example, 98 gives DEVICES_ERR_INVALID_ARGUMENT and -4
	 * gives SCANNER_HW_ERR_OUT_OF_TIME. Any code not listed, including -1 from getExceptionCode,
	 * gives DEVICES_ERR_UNEXPECTED.
	 */
	private EScannerHwException toScannerError(int cause) {
		switch (cause){
			case 100:
			return EScannerHwException.DEVICES_ERR_NO_SUPPORT;
			case 98:
			return EScannerHwException.DEVICES_ERR_INVALID_ARGUMENT;
			case 1:
			return EScannerHwException.SERVICE_NOT_AVAILABLE;
			case -2:
				return EScannerHwException.SCANNER_HW_ERR_NO_MODULE;
            case -3:
            	return EScannerHwException.SCANNER_HW_ERR_EXECUTE;
			case -4:
				return EScannerHwException.SCANNER_HW_ERR_OUT_OF_TIME;
            case -5:
            	return EScannerHwException.SCANNER_HW_ERR_SEND_SIGNAL;
            case -6:
            	return EScannerHwException.SCANNER_HW_ERR_COMMUNICATION;
            case -7:
            	return EScannerHwException.SCANNER_HW_ERR_USER_STOP_OP;

		}
		return EScannerHwException.DEVICES_ERR_UNEXPECTED;
	}

	@Override
	public void setBarcodeMap(Map<String, Integer> barcodeMaps) throws PaxScannerHwException {
		try {
			setBarcodeMapMethod.invoke(scannerManager, barcodeMaps);
		} catch (Exception e) {
			logError(e);
			throw new PaxScannerHwException(toScannerError(getExceptionCode(e.getCause())));
		}
	}

	/**
	 * Exceptions from loadDex or loadClass reach the constructor's catch, which leaves
	 * scannerManager and every handle null.
	 */
	private Class<?> loadScannerClass(Context context) throws Exception {
		ClassLoader loader = NeptuneBase.loadDex(context);
		return loader.loadClass("com.pax.api.scanner.hw.ScannerManagerHw");
	}

	private static Object createScannerManager(Class<?> clazz)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// getInstance is static, so it is invoked with a null receiver.
		return clazz.getMethod("getInstance").invoke(null);
	}

	private static void logError(Exception e) {
		LogStaticWrapper.getLog().exceptionLog(e);
	}
}
