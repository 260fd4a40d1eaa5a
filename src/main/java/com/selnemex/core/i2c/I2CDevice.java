/*
 * Declares an I2C bus handle opened from a ParcelFileDescriptor, with single-byte and array writes
 * that return an int, and ByteBuffer read and write that may throw IOException. Each transfer is
 * addressed by a slave address and a target. Every member, including the package-private
 * constructor, throws RuntimeException.
 */
package com.selnemex.core.i2c;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.nio.ByteBuffer;

public class I2CDevice {
	I2CDevice() {
		throw new RuntimeException("Stub!");
	}
	
	public void open(ParcelFileDescriptor pfd) throws IOException {
		throw new RuntimeException("Stub!");
	}
	
	public void close() throws IOException {
		throw new RuntimeException("Stub!");
	}
	
	public int getBusIndex() {
		throw new RuntimeException("Stub!");
	}
	
	public int writeData(byte slaveAddress, int target, byte aByte) {
		throw new RuntimeException("Stub!");
	}
	
	public int writeData(byte slaveAddress, int target, byte[] buf, int len) {
		throw new RuntimeException("Stub!");
	}
	
	public int read(byte slaveAddress, int target, ByteBuffer buffer) throws IOException {
		throw new RuntimeException("Stub!");
	}
	
	public void write(byte slaveAddress, int target, ByteBuffer buffer, int len) throws IOException {
		throw new RuntimeException("Stub!");
	}
}
