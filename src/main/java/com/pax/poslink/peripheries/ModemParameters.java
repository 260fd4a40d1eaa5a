/*
 * Mutable holder for dial-up modem settings: telephone number, baud rate, serial framing string
 * and sync mode. The nested interfaces supply constants for these, and the setters store any value
 * without checking it.
 */
package com.pax.poslink.peripheries;

public class ModemParameters {

	private String telephoneNumber = "";
	/**
	 * Defaults give a new instance 1200 baud, "8,n,1" framing, an empty number and asyncMode 0,
	 * which equals AsyncMode.ASYNC.
	 */
	private int baudRate = BaudRate.BAUD_RATE_1200;
	private String serialParam = SerialParam.PARAM_8_NONE_1;
	private int asyncMode;

	public int getAsyncMode() {
		return asyncMode;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public String getSerialParam() {
		return serialParam;
	}

	public String getTelephoneNumber() {
		return telephoneNumber;
	}

	public void setAsyncMode(int asyncMode) {
		this.asyncMode = asyncMode;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public void setSerialParam(String serialParam) {
		this.serialParam = serialParam;
	}

	public void setTelephoneNumber(String telephoneNumber) {
		this.telephoneNumber = telephoneNumber;
	}

	@Override
	public String toString() {
		// A default instance prints as {telephoneNumber='', baudRate=1200, serialParam='8,n,1',
		// asyncMode=0}.
		return "{telephoneNumber='" + telephoneNumber + '\'' + ", baudRate=" + baudRate + ", serialParam='" + serialParam + '\'' + ", asyncMode=" + asyncMode + '}';
	}

	public interface BaudRate {
		int BAUD_RATE_1200 = 1200;
		int BAUD_RATE_2400 = 2400;
		int BAUD_RATE_9600 = 9600;
		int BAUD_RATE_14400 = 14400;
	}

	/**
	 * Each value gives data bits, parity letter and stop bits, separated by commas.
	 */
	public interface SerialParam {
		// 8bit,none parity,1 stop bit
		String PARAM_8_NONE_1 = "8,n,1";
		// 7bit,even parity,1 stop bit
		String PARAM_7_EVEN_1 = "7,e,1";
		// 8bit,even parity,1 stop bit
		String PARAM_8_EVEN_1 = "8,e,1";
		// 8bit,odd parity,1 stop bit
		String PARAM_8_ODD_1 = "8,o,1";
		// 7bit,odd parity,1 stop bit
		String PARAM_7_ODD_1 = "7,o,1";
	}

	public interface AsyncMode {
		int ASYNC = 0;
		int SYNC = 1;
	}

}
