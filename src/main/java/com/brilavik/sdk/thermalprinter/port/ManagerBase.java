/*
 * Common state and default behaviour for the port managers. Subclasses implement connection and
 * transfer, and they update the connect state, the last send size and the discovery fields kept
 * here. The pre- and post-processing hooks and the discovery methods default to doing nothing or
 * to refusing the call.
 */
package com.brilavik.sdk.thermalprinter.port;

import android.content.Context;

import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.PrinterInfo;
import com.brilavik.sdk.thermalprinter.PrinterListener;

import java.util.ArrayList;

/**
 * Base of the port managers (TCP, USB, Bluetooth). Holds the connect state (0 closed, 2
 * connecting, 3 open), the count of bytes that the last send delivered, the locks that keep one
 * send and one receive at a time, and the results of a printer discovery.
 */
public abstract class ManagerBase {
	/**
	 * Lock for receiving and discarding input, so only one thread drains the stream at a time; the
	 * two locks below guard output and discovery in the same way.
	 */
	protected final Object mInputSync = new Object();
	protected final Object mOutputSync = new Object();
	protected final Object mDiscoveryPrinterSync = new Object();

	protected int mLastSendSize = 0;
	protected ArrayList<PrinterInfo> mPrinterList = new ArrayList<PrinterInfo>();
	protected PrinterListener mListener = null;
	protected boolean mIsDiscoveryPrinter = false;

	/**
	 * Read and written only through the synchronized accessors, so every thread sees the latest
	 * value.
	 */
	private int mConnectState = 0;

	public synchronized int getConnectState() {
		return mConnectState;
	}

	protected synchronized void setConnectState(int state) {
		mConnectState = state;
	}

	public int getLastSendSize() {
		return mLastSendSize;
	}

	/**
	 * Returns the live list, not a copy; a later discovery in BluetoothManager swaps in a new list
	 * rather than clearing this one.
	 */
	public ArrayList<PrinterInfo> getFoundPrinter() {
		return mPrinterList;
	}

	public abstract void connect(Object address) throws PrinterException;

	public abstract void connect(Object address, boolean flag) throws PrinterException;

	public abstract void close(boolean flag) throws PrinterException;

	public abstract void send(int requestCode, byte[] data, int timeout) throws PrinterException;

	public abstract void send(int requestCode, byte[] data, int offset, int size, int timeout) throws PrinterException;

	public abstract byte[] receive(int requestCode, int timeout) throws PrinterException;

	public abstract void deleteReceiveData(int requestCode) throws PrinterException;

	public abstract void reset(int requestCode) throws PrinterException;

	/**
	 * Ports without a keep-alive connection have nothing to reopen, so the printer state never
	 * needs restoring.
	 */
	public boolean preprocessor(int requestCode) throws PrinterException {
		return false;
	}

	public void postprocessor(int requestCode) throws PrinterException {
	}

	public void closeConnection() throws PrinterException {
		// Closes with flag false; what the flag means is left to each subclass.
		close(false);
	}

	/**
	 * Both discovery forms refuse by default with code -1, so a port that cannot discover reports
	 * this rather than never calling back.
	 */
	public void startDiscoveryPrinter(PrinterListener listener, int retry, int timeout) throws PrinterException {
		throw new PrinterException(-1, "The port which cannot be used was specified.");
	}

	public void startDiscoveryPrinter(PrinterListener listener, Context context) throws PrinterException {
		throw new PrinterException(-1, "The port which cannot be used was specified.");
	}

	/**
	 * Does nothing by default, since there is no discovery to stop.
	 */
	public void cancelDiscoveryPrinter() {
	}
}
