/*
 * Value object for one discovered printer; which constructor was used decides which address fields
 * are filled, and the others stay null.
 */
package com.brilavik.sdk.thermalprinter;

/**
 * A printer found by discovery: over TCP with its model name, MAC and IP address, over Bluetooth
 * with its name and Bluetooth address.
 */
public class PrinterInfo {
	private String mPrinterModelName;
	private String mMacAddress;
	private String mIpAddress;
	private String mBluetoothAddress;

	/**
	 * TCP form: the Bluetooth address stays null.
	 */
	public PrinterInfo(String printerModelName, String macAddress, String ipAddress) {
		mPrinterModelName = printerModelName;
		mMacAddress = macAddress;
		mIpAddress = ipAddress;
	}

	/**
	 * Bluetooth form: the MAC and IP address stay null, and the first argument holds the device
	 * name.
	 */
	public PrinterInfo(String printerModelName, String bluetoothAddress) {
		mPrinterModelName = printerModelName;
		mBluetoothAddress = bluetoothAddress;
	}

	public String getPrinterModelName() {
		return mPrinterModelName;
	}

	public String getMacAddress() {
		return mMacAddress;
	}

	public String getIpAddress() {
		return mIpAddress;
	}

	/**
	 * The IP address is the only field that can change after construction.
	 */
	public void setIpAddress(String ipAddress) {
		mIpAddress = ipAddress;
	}

	public String getBluetoothAddress() {
		return mBluetoothAddress;
	}
}
