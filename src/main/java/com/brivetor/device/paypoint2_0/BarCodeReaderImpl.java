package com.brivetor.device.paypoint2_0;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.brivetor.device.enums.BeepType;
import com.brivetor.device.enums.EloPlatform;
import com.brivetor.device.enums.Status;
import com.brivetor.device.enums.TriggerMode;
import com.brivetor.device.exceptions.UnsupportedPeripheralMethodException;
import com.brivetor.device.peripherals.BarCodeReader;
import com.jalmetro.paypoint.register2.barcodereader.BarcodeReader;

import honeywell.hedc_usb_com.HEDCUsbCom;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Barcode reader reached through the Honeywell USB library. Requests are queued until the connect
 * notification arrives, and all state changes are guarded by lock.
 */
public class BarCodeReaderImpl implements BarCodeReader {
	private static final String TAG = "BarCodeReaderImpl";

	/** Replies to all commands should be fairly short time.  If it takes more than 500 ms to get a reply, something is wrong */
	private static final int COMMAND_TIMEOUT = 500;

	/** Trigger mode byte used by Set Trigger mode command in common library */
	private static final byte TRIGGER_MODE = 0x00;
	/** Presentation mode byte used by Set Trigger mode command in common library */
	private static final byte PRESENTATION_MODE = 0x03;

	/** Size of the buffer receiving command replies */
	private static final int REPLY_BUFSIZE = 512;

	Context mContext;
	BarcodeReader barcodeReader;

	/**
	 * This is our concrete BarcodeReader instance.  Anything we call here must be connected.
	 * Check 'connectState' variable below (and its relationship to 'callback') for connection requirements
	 */
	private HEDCUsbCom bcrCon;

	/** Whether BCR scanning has been enabled; reported by getStatus() */
	private boolean	isEnabled = false;
	/** We don't need to be connected to the device's USB interface just because we are enabled.  In fact, when in
	 * keyboard mode, if we connect, it is no longer in keyboard mode.  We shouldn't connect except to either get
	 * asynchronous notifications or send commands. */
	private enum ConnectState {
		// We are considered disconnected when connectState is IDLE or CONNECTING
		IDLE, 		// In this state, we are disconnected from USB *and* are not trying to connect
		CONNECTING, // In this state, we are disconnected from USB, but are trying to (re)connect
		CONNECTED; 	// Set once the connect notification has been received
	}
	/**
	 * Moves IDLE to CONNECTING in connect(), to CONNECTED on the connect event, and back to IDLE
	 * on any other connection event.
	 */
	private ConnectState connectState = ConnectState.IDLE;

	/** Receives connection state, barcode and image notifications from the device library. */
	private HEDCListener hedcListener = new HEDCListener();

	/** Runnables waiting to be called when connected.  Ensures BCR requests are only run
	 * while the device is connected. */
	private Queue<Runnable> runOnConnect = new LinkedList<Runnable>();

	/**
	 * The listener is created before this constructor runs, so it can be passed for all three
	 * notification kinds.
	 */
	public BarCodeReaderImpl(Context context){		
		this.mContext = context;
		barcodeReader = new BarcodeReader(this.mContext);		
		bcrCon = new HEDCUsbCom(mContext, hedcListener, hedcListener, hedcListener);
	}

	@Override
	public void setEnabled(final boolean enabled) {
		debugConnectState("Setting BCR " + (enabled ? "enabled" : "disabled"));
		// Recorded at once, so getStatus() reports the new value even while the mode change is
		// still queued.
		isEnabled = enabled;
		runWhenReady(new Runnable() {
			@Override
			public void run() {
				if (enabled) {
					// Enabled means presentation mode and disabled means trigger mode; the device
					// itself keeps scanning in both.
					bcrCon.SetTriggerMode(PRESENTATION_MODE);
				} else {
					bcrCon.SetTriggerMode(TRIGGER_MODE);
				}
			}
		});
	}

	/**
	 * Internal method to run a request once bcrCon is connected.
	 * @param runnable the request to run; run immediately if already connected, otherwise queued
	 */
	private void runWhenReady(final Runnable runnable) {

		// Runs the request while holding lock, so a request that is run at once cannot overlap a
		// connect event or a queue flush.
		synchronized(lock) {

			if(connectState == ConnectState.CONNECTED) {

				// If we are already connected, call this immediately
				runnable.run();

			} else {

				// If we are not connected, queue the runnable until the connect notification arrives
				runOnConnect.offer(runnable);

				// Always try to connect; connect() does nothing if a connection is already in progress
				connect();
			}
		}

	}
	/**
	 * Must be called with lock held. A second call while CONNECTING or CONNECTED does nothing, so
	 * repeated requests start only one connection.
	 */
	private void connect() {

		debugConnectState("Attempting connect");

		// If there is no connection and no attempt in progress, start one.
		if(connectState == ConnectState.IDLE) {
			connectState = ConnectState.CONNECTING;
			bcrCon.connectDevice(mContext);
		}

		// If connection is already being made, do nothing.

		debugConnectState("Exiting Connect");

	}

	/**
	 * Only logs. The USB connection stays open until the device itself reports a disconnect.
	 */
	private void disconnect() {
		debugConnectState("Disconnect requested, but not disconnecting");
	}

	@Override
	public Status getStatus() {
		return isEnabled ? Status.ENABLED : Status.DISABLED;
	}

	@Override
	public String getModelName() {
		return EloPlatform.PAYPOINT_REFRESH.toString();
	}

	@Override
	public String getFirmwareVersion() throws UnsupportedPeripheralMethodException {
		throw new UnsupportedPeripheralMethodException("Firmware Version not available in platform",
				"getFirmwareVersion", "Bar Code Reader");
	}

	@Override
	public void beep(BeepType beepType) {
		// Not supported by device.
	}

	@Override
	public void setTriggerMode(TriggerMode triggerMode) {
		/** Not supported at runtime. */			
	}

	/**
	 * Sent through the connection because, as the ConnectState comment notes, connecting takes the
	 * reader out of keyboard mode.
	 */
	@Override
	public void setKbMode() {
		debugConnectState("Setting Keyboard Mode ");
		runWhenReady(new Runnable() {
			@Override
			public void run() {
				byte[] chgKybrdMode = "TERMID124.".getBytes();
				sendCommandInternal(chgKybrdMode);
				Log.d(TAG, "Sent Change-to-keyboard command");
			}
		});
	}

	/**
	 * Looks only at the attached USB device list and never connects. Returns true as soon as one
	 * device matches the vendor and product ids.
	 */
	@Override
	public boolean isKbMode() {
		boolean inKeyboardMode = false;

		UsbManager usbManager;
		Map<String, UsbDevice> deviceList;
		Iterator<UsbDevice> deviceIterator;
		UsbDevice device;

		usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		deviceList = usbManager.getDeviceList();
		deviceIterator = deviceList.values().iterator();
		while(deviceIterator.hasNext()){
			device = deviceIterator.next();
			if (device.getVendorId() == 0xC2E && device.getProductId() == 0xE41) {
				Log.d(TAG, "Device in keyboard mode found");
				inKeyboardMode = true;
				break;
			}
		}

		if (inKeyboardMode == false) {
			Log.d(TAG, "Device in keyboard mode not found");
		}

		return inKeyboardMode;
	}

	/** Last registered callback from collaborators that have called setBarcodeReadCallback.  If
	 * there are any BCR reads, we must call this callback.  We must be connected when we have a onReadCallback
	 * registered. */
	private BarcodeReadCallback	onReadCallback = null;

	/**
	 * A non-null callback starts a connection so that reads are delivered; a null callback only
	 * reaches the disconnect() logging.
	 */
	@Override
	public void setBarcodeReadCallback(BarcodeReadCallback callback) {
		synchronized (lock) {
			this.onReadCallback = callback;
			if (onReadCallback == null) {
				disconnect();
			} else{
				connect();
			}
		}
	}

	/**
	 * Returns null without queuing when not connected, and also returns null when the device
	 * reports an error or times out.
	 */
	@Override
	public byte[] sendCommand(final byte[] command) {

		byte[] reply = null;

		synchronized(lock) {

			if(connectState != ConnectState.CONNECTED) {
				return reply;
			}

			reply = sendCommandInternal(command);
		}

		return reply;
	}

	/**
	 * Must run while connected. The reply is cut to the length the device reports, for example 12
	 * bytes out of the 512-byte buffer.
	 */
	private byte[] sendCommandInternal(final byte[] command) {

		byte[] reply = new byte[REPLY_BUFSIZE];
		int replyLen[] = new int[1];
		int result = bcrCon.SendMenuCommand(command, command.length,
				reply, reply.length, replyLen, COMMAND_TIMEOUT);
		return (result == 0) ? Arrays.copyOf(reply, replyLen[0]) : null;
	}


	/** Guards the connection state, the read callback and the queue of pending runnables. */
	private final Object lock = new Object();
	private void debugConnectState(String msg) {
			Log.d(TAG, "State: " + connectState.toString() + ", CB: " + ((onReadCallback == null) ? "F" : "T") + ".  " + msg);
	}
	private class HEDCListener implements 
		HEDCUsbCom.OnConnectionStateListener, 
		HEDCUsbCom.OnBarcodeListener,	
		HEDCUsbCom.OnImageListener {



		/**
		 * Queued requests run before the state becomes CONNECTED. A request that arrives during
		 * the flush is therefore queued after the ones already waiting, not run early.
		 */
		@Override
		public void OnConnectionStateEvent(HEDCUsbCom.ConnectionState connectionState) {
			synchronized(lock) {
				if(connectionState == HEDCUsbCom.ConnectionState.Connected) {



					debugConnectState("Received Connect notification");

					// Runs queued requests in the order they were added, and each one runs while
					// lock is held.
					while(!runOnConnect.isEmpty()) {
						Runnable runnable = runOnConnect.poll();
						runnable.run();
					}

					BarCodeReaderImpl.this.connectState = ConnectState.CONNECTED;

					// The last client may have unregistered its callback while connecting.
					if (BarCodeReaderImpl.this.onReadCallback == null) {
						disconnect();
					}

				} else {
					debugConnectState("Received Disconnect notification");

					Log.e(TAG, "Received disconnect from Barcode device!");

					// Returning to IDLE lets the next request start a new connection.
					BarCodeReaderImpl.this.connectState = ConnectState.IDLE;

					// Drop pending requests; they are not run after a disconnect.
					runOnConnect.clear();
				}
			}

			debugConnectState("Exiting notification");
		}

		@Override
		public void OnImageData(byte[] data, int length) {
			// Image capture not supported
		}

		/**
		 * length is the number of valid bytes in data. The callback is read without lock, so a
		 * callback cleared at the same moment may still receive one last barcode.
		 */
		@Override
		public void OnBarcodeData(byte[] data, int length) {
			debugConnectState("Received barcode data");

			if(BarCodeReaderImpl.this.onReadCallback != null) {
				byte[] code = Arrays.copyOf(data, length);
				onReadCallback.onBarcodeRead(code);
			}
		}

	}

}
