/*
 * Pairs a Context with an II2CControlManager to open an I2CDevice by bus index; both members throw
 * RuntimeException.
 */
package com.selnemex.core.i2c;

import android.content.Context;

import java.io.IOException;

public class I2CControlManager {
	public I2CControlManager(Context context, II2CControlManager service) {
		throw new RuntimeException("Stub!");
	}
	
	public I2CDevice openI2cDevice(int busIndex) throws IOException {
		throw new RuntimeException("Stub!");
	}
}
