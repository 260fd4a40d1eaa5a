/*
 * Implements ProxyPosConnection over an IBluetoothConnection for request/response exchanges.
 * exchange sends the request and then reads the reply, passing 15000 ms to each step. open uses a
 * fixed 30000 ms connect timeout, and close disconnects the link. Reading goes through
 * RecvHandler.doRecv, which calls onDoRecv back to fetch raw bytes.
 */
package com.pax.poslink.bluetooth;

import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.usb.RecvHandler;
import com.pax.poslink.usb.RecvHandlerExecutor;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.UnsupportedEncodingException;

public class BluetoothPosConnection implements ProxyPosConnection {
	private final IBluetoothConnection connection;
	private final String address;

	public BluetoothPosConnection(IBluetoothConnection connection, String address) {
		this.connection = connection;
		this.address = address;
	}

	@Override
	public void close() {
		connection.disconnect();
	}

	@Override
	public int exchange(String request, StringBuffer response) {
		int ret = writeData(request, 15000);
		// A failed send skips the read and returns its negative code to the caller unchanged.
		if (ret < 0) {
			LogStaticWrapper.getLog().v("Send data to pos error when exchanging message.");
			return ret;
		}


		ret = recvData(response, 15000);
		if (ret < 0) {
			LogStaticWrapper.getLog().v("receive data from pos error ret: " + ret);
		}
		return ret;
	}

	@Override
	public int open() {
		try {
			connection.connect(30000, address);
			return 0;
		} catch (BluetoothException e) {
			e.printStackTrace();
			return -1;
		}
	}

	@Override
	public int recvData(StringBuffer buffer, int timeoutInMillis) {
		return RecvHandler.doRecv(buffer, timeoutInMillis, new RecvHandlerExecutor() {
			@Override
			public int onDoRecv(byte[] data, int maxRecvLen, int recvDataTimeOut) {
				try {
					byte[] recv = connection.recv(maxRecvLen);
					// The copy relies on recv returning at most maxRecvLen bytes so that data is
					// not overrun. A link failure reports -1 to RecvHandler.
					System.arraycopy(recv, 0, data, 0, recv.length);
					return recv.length;
				} catch (BluetoothException e) {
					LogStaticWrapper.getLog().debugExceptionPrint(e);
					return -1;
				}
			}
		});
	}

	@Override
	public int writeData(String data, int timeoutInMillis) {
		// Delete current receive data before writing new data.
		connection.reset();

		try {
			// The request is sent as UTF-8 bytes, not through CommUtil.getSendBuf as in
			// BluetoothConnection. Link failures and encoding failures both return -1.
			connection.send(data.getBytes("utf-8"));
			return 0;
		} catch (BluetoothException e) {
			LogStaticWrapper.getLog().debugExceptionPrint(e);
			return -1;
		} catch (UnsupportedEncodingException e) {
			LogStaticWrapper.getLog().exceptionLog(e);
			return -1;
		}
	}
}
