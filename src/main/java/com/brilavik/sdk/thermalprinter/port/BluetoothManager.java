/*
 * Drives one printer over a Bluetooth RFCOMM socket: connect validates the address, opens the
 * socket and keeps its two streams, send and receive then move bytes through those streams under
 * the base class locks, and close tears them down. The connect state goes from 0 to 2 to 3 on
 * success and back to 0 on failure or close. Send and receive throw while the streams are null, so
 * connect must come first. Discovery does no radio scan; it reports the paired devices and signals
 * its end to the listener within the same call.
 */
package com.brilavik.sdk.thermalprinter.port;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.brilavik.sdk.thermalprinter.PrinterEvent;
import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.PrinterInfo;
import com.brilavik.sdk.thermalprinter.PrinterListener;
import com.brilavik.sdk.thermalprinter.util.LogCatUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth serial port profile (SPP) connection to a printer, over an RFCOMM socket. Discovery
 * lists the paired devices.
 */
public class BluetoothManager extends ManagerBase {
	private static final String CLASS_NAME = "BluetoothManager";

	/** Serial port profile. */
	public static final int SPP = 0;

	/**
	 * Service record UUID used for both the secure and the insecure socket.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final int mProfile;
	private BluetoothSocket mSocket = null;
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;

	public BluetoothManager(int profile) {
		super();
		mProfile = profile;
	}

	@Override
	public void connect(Object address) throws PrinterException {
		// The one-argument form always asks for a secure socket.
		connect(address, true);
	}

	/**
	 * @param address the printer's Bluetooth address
	 * @param secure true for an authenticated (paired) RFCOMM socket
	 */
	@Override
	public void connect(Object address, boolean secure) throws PrinterException {
		LogCatUtil.debug(CLASS_NAME, "connect", 0, String.valueOf(address));
		// The address is upper-cased both for this check and for getRemoteDevice, so lower-case
		// hex digits are accepted too.
		if (!(address instanceof String) || !BluetoothAdapter.checkBluetoothAddress(((String) address).toUpperCase())) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:address=" + address);
		}
		// A second connect while a socket is held and the state is not closed fails, instead of
		// dropping the first socket.
		if (mSocket != null && getConnectState() != 0) {
			throw new PrinterException(PrinterException.ERROR_SHARING_VIOLATION, "Port already open.");
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			throw new PrinterException(-1, "Failed to get handle.");
		}
		// State 2 marks the attempt in progress; it is set before the blocking socket.connect, so
		// getConnectState reports it while connecting.
		setConnectState(2);
		BluetoothSocket socket = null;
		try {
			BluetoothDevice device = adapter.getRemoteDevice(((String) address).toUpperCase());
			socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
					: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			// Discovery is cancelled first because an ongoing Bluetooth scan slows down or
			// disturbs an RFCOMM connect.
			adapter.cancelDiscovery();
			socket.connect();
			mInputStream = socket.getInputStream();
			mOutputStream = socket.getOutputStream();
			// mSocket is set only after both streams are obtained, so a failure part-way leaves
			// the manager holding no socket.
			mSocket = socket;
		} catch (IOException | SecurityException | IllegalArgumentException e) {
			// On failure the half-opened socket is closed and the state returns to 0, so a later
			// connect can retry.
			closeQuietly(socket);
			setConnectState(0);
			LogCatUtil.debug(CLASS_NAME, "connect", 2, e.getMessage());
			throw new PrinterException(PrinterException.ERROR_DEVICE_NOT_CONNECTED, "Failed to connect.");
		}
		setConnectState(3);
		// A fresh connection starts with no bytes counted as sent.
		mLastSendSize = 0;
		LogCatUtil.debug(CLASS_NAME, "connect", 1);
	}

	@Override
	public void close(boolean flag) throws PrinterException {
		LogCatUtil.debug(CLASS_NAME, "close", 0);
		// Closing a port that is not open is an error, not a no-op.
		if (mSocket == null || getConnectState() == 0) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}
		// The socket is closed and all references cleared before the state returns to 0, so send
		// and receive then fail with ERROR_PORT_NOT_OPENED.
		closeQuietly(mSocket);
		mSocket = null;
		mInputStream = null;
		mOutputStream = null;
		setConnectState(0);
		LogCatUtil.debug(CLASS_NAME, "close", 1);
	}

	@Override
	public void send(int requestCode, byte[] data, int timeout) throws PrinterException {
		// Sends the whole array; a null array maps to size 0, which the overload then refuses.
		send(requestCode, data, 0, data == null ? 0 : data.length, timeout);
	}

	@Override
	public void send(int requestCode, byte[] data, int offset, int size, int timeout) throws PrinterException {
		// Reset first, so any failure below leaves getLastSendSize at 0; it becomes size only
		// after both write and flush return.
		mLastSendSize = 0;
		if (data == null || size == 0) {
			throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO, "The data whose data size is 0 byte was specified.");
		}
		if (mOutputStream == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}
		// The output lock keeps two sends from interleaving their bytes on the stream.
		synchronized (mOutputSync) {
			try {
				mOutputStream.write(data, offset, size);
				mOutputStream.flush();
				mLastSendSize = size;
			} catch (IOException e) {
				LogCatUtil.debug(CLASS_NAME, "send", 2, e.getMessage());
				// A write failure is reported as a closed port, but the socket, streams and state
				// are left as they are; until close is called, a new connect fails with
				// ERROR_SHARING_VIOLATION.
				throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
			}
		}
	}

	/**
	 * Waits up to timeout ms for data and returns what has arrived.
	 */
	@Override
	public byte[] receive(int requestCode, int timeout) throws PrinterException {
		if (mInputStream == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}
		synchronized (mInputSync) {
			// The deadline is fixed once; with a timeout of 0 or less and no data waiting, the
			// first check throws ERROR_TIMEOUT at once.
			long end = System.currentTimeMillis() + timeout;
			try {
				// Polls every 10 ms rather than blocking in read, so the timeout can be kept; for
				// example, a timeout of 100 gives about ten checks.
				while (mInputStream.available() == 0) {
					if (System.currentTimeMillis() >= end) {
						throw new PrinterException(PrinterException.ERROR_TIMEOUT, "Receive timeout.");
					}
					Thread.sleep(10);
				}
				// Reads only what available() reported, so one call returns whatever has arrived
				// so far, which may be only part of a printer reply.
				byte[] buffer = new byte[mInputStream.available()];
				int length = mInputStream.read(buffer);
				// copyOf trims the buffer to the bytes actually read, and a read result of -1
				// gives an empty array.
				return Arrays.copyOf(buffer, Math.max(0, length));
			} catch (IOException e) {
				throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
			} catch (InterruptedException e) {
				// An interrupt while waiting is reported as a timeout.
				throw new PrinterException(PrinterException.ERROR_TIMEOUT, "Receive timeout.");
			}
		}
	}

	@Override
	public void deleteReceiveData(int requestCode) throws PrinterException {
		// With no open stream there is nothing to discard, so this returns quietly instead of
		// throwing.
		if (mInputStream == null) {
			return;
		}
		synchronized (mInputSync) {
			try {
				// Skips the bytes already buffered so they do not reach the next receive; bytes
				// that arrive after this point are kept.
				long skip = mInputStream.available();
				if (skip > 0) {
					mInputStream.skip(skip);
				}
			} catch (IOException e) {
				// nothing to discard
			}
		}
	}

	@Override
	public void reset(int requestCode) throws PrinterException {
	}

	/**
	 * Lists the paired devices as found printers and ends at once with EVENT_FINISHED_DISCOVERY.
	 */
	@Override
	public void startDiscoveryPrinter(PrinterListener listener, Context context) throws PrinterException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			throw new PrinterException(-1, "Failed to get handle.");
		}
		synchronized (mDiscoveryPrinterSync) {
			// A second start while one is running returns at once, and its listener is never
			// called.
			if (mIsDiscoveryPrinter) {
				return;
			}
			mIsDiscoveryPrinter = true;
			// A new list replaces the previous results, so a list obtained earlier from
			// getFoundPrinter keeps the old entries.
			mPrinterList = new ArrayList<PrinterInfo>();
			mListener = listener;
		}
		try {
			// Filled outside the lock with every paired device, printer or not, each built through
			// the Bluetooth PrinterInfo constructor.
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				mPrinterList.add(new PrinterInfo(device.getName(), device.getAddress()));
			}
		} catch (SecurityException e) {
			LogCatUtil.debug(CLASS_NAME, "startDiscoveryPrinter", 2, e.getMessage());
		}
		// The listener is therefore called on the caller's thread before startDiscoveryPrinter
		// returns.
		finishDiscovery(PrinterEvent.EVENT_FINISHED_DISCOVERY);
	}

	@Override
	public void cancelDiscoveryPrinter() {
		// Discovery always ends inside startDiscoveryPrinter, so a later cancel finds the flag
		// cleared and does nothing.
		finishDiscovery(PrinterEvent.EVENT_CANCELED_DISCOVERY);
	}

	private void finishDiscovery(int eventType) {
		PrinterListener listener;
		synchronized (mDiscoveryPrinterSync) {
			// Only the first finish of a discovery gets through, so the listener hears exactly one
			// event.
			if (!mIsDiscoveryPrinter) {
				return;
			}
			mIsDiscoveryPrinter = false;
			// The listener is taken and cleared under the lock but called after it, so the
			// callback runs without holding mDiscoveryPrinterSync and may start a new discovery.
			listener = mListener;
			mListener = null;
		}
		if (listener != null) {
			listener.finishEvent(new PrinterEvent(this, eventType));
		}
	}

	/**
	 * Close errors are ignored because the socket is being discarded either way.
	 */
	private static void closeQuietly(BluetoothSocket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
