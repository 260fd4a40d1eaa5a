/*
 * Blocking byte-link contract with open, close, reset and a transmit-pool check; the negative
 * constants are failure codes that implementations return.
 */
package com.pax.poslink.connection;

public interface INormalConnection {
	int NO_TIME_OUT = Integer.MAX_VALUE;// 2147483647

	int LOADED_MULTIPLE_EXTERNAL_UART_JAR = -9;
	int MACHINE_NOT_SUPPORT_UART = -10;

	int UNSUPPORT_CHARSET = -11;
	int BLUETOOTH_SEND_ERROR = -12;

	int syncRead(byte[] buf, int lenToRead, int timeout);

	int syncWrite(String msg, int timeout);

	int open();

	void close();

	void reset();

	boolean portTxPoolCheck();
}
