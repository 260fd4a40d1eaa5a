/*
 * Gives callers one process-wide manager for the base unit's beeper, LEDs and on-base status,
 * forwarding each call to a BaseSystemBridge built from the application context. Only isOnBase
 * absorbs driver errors; the other calls pass BaseSystemException up.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.device.BaseSystemApi;
import com.pax.poslink.device.BaseSystemBridge;
import com.pax.poslink.exceptions.BaseSystemException;

/**
 * Base related apis.
 */

public class BaseSystemManager {
	public enum EBeepMode {
		/**
		 * Byte codes 0x00 to 0x06 equal each constant's ordinal; beep(EBeepMode, int) passes only
		 * this byte to the driver.
		 */
		FREQUENCY_LEVEL_0((byte) 0x00), FREQUENCY_LEVEL_1(
				(byte) 0x01), FREQUENCY_LEVEL_2((byte) 0x02), FREQUENCY_LEVEL_3(
				(byte) 0x03), FREQUENCY_LEVEL_4((byte) 0x04), FREQUENCY_LEVEL_5(
				(byte) 0x05), FREQUENCY_LEVEL_6((byte) 0x06);

		private byte mode;

		EBeepMode(byte mode) {
			this.mode = mode;
		}

		public byte getMode() {
			return mode;
		}
	}

	public enum LedMode {
		LIGHT_ON((byte) 0x01), LIGHT_OFF((byte) 0x00);

		private byte mode;

		LedMode(byte mode) {
			this.mode = mode;
		}

		public byte getMode() {
			return mode;
		}
	}

	private static BaseSystemManager instance;

	/**
	 * Synchronized so concurrent first calls create a single instance; the context argument is
	 * used only on that first call, and later calls return the existing manager.
	 */
	public synchronized static BaseSystemManager getInstance(Context context) {
		if (instance == null) {
			instance = new BaseSystemManager(context.getApplicationContext());
		}
		return instance;
	}

	private BaseSystemApi baseDriver;

	private BaseSystemManager(Context context) {
		baseDriver = new BaseSystemBridge(context);
	}

	public void beep() throws BaseSystemException {
		baseDriver.beep();
	}

	/**
	 * Get base status. return true if on base; return false if off base or
	 * the status could not be read.
	 * 
	 * @return true if on base; false if off base.
	 */
	public boolean isOnBase() {
		try {
			return baseDriver.isReady();
		} catch (BaseSystemException e) {
			return false;
		}
	}

	public void ledControl(byte led, LedMode mode) throws BaseSystemException {
		// Unlike beep, the LedMode enum itself, not its byte, is handed to the driver.
		baseDriver.setLedMode(led, mode);
	}

	public void beep(EBeepMode mode, int ms) throws BaseSystemException{
		baseDriver.beepAtFrequency(mode.getMode(), ms);
	}
}
