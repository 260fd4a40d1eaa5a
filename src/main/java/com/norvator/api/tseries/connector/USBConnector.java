/*
 * Finds a USB device by vendor and product ID, asks the user for access, and then moves bytes over
 * its bulk endpoints. open() only scans the device list and sends a permission request. The
 * broadcast receiver registered in the constructor does the rest: it opens the connection, claims
 * interface 0, picks the endpoints and calls every IUsbDeviceReady listener. Until that callback,
 * reads and writes return 0 because the connection is still null. Writes are split into 10 KB
 * chunks under a lock and a 5-second deadline, and the returned streams wrap the same read and
 * write methods.
 */
package com.norvator.api.tseries.connector;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.norvator.api.tseries.loader.SDKInfoSettingLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class USBConnector implements IConnector {
	private final static String TAG = "TSeriesAPI -" + USBConnector.class.getSimpleName();
	// USB Connector
	private Context mContext = null;
	private UsbManager mUsbMgr = null;
	private UsbDevice mUsbDev = null;
	private UsbDeviceConnection mUsbConn = null;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	
	// USB VID PID Info
	private int mVendorID;
	private int mProductID;
	private String mUsbIdentify;
	
	// USB Endpoint
	private UsbEndpoint mEndPointRead = null;
	private UsbEndpoint mEndPointWrite = null;
	private boolean mOpened = false;
	
	// USB Read
	private int mPacketSize;
    /**
     * Action string of the permission broadcast; it must match both the PendingIntent and the
     * IntentFilter, or the grant result never reaches the receiver.
     */
    private final static String ACTION_USB_PERMISSION = "com.google.android.HID.action.USB_PERMISSION";
    //Pending Intent
    private PendingIntent mPermissionIntent = null;    
    /**
     * Held for the whole of a chunked write, so the chunks of two concurrent writes are not
     * interleaved on the endpoint.
     */
    protected final Object mOutputSync = new Object();
    
    /**
     * Acts only on the permission result; attach and detach broadcasts also reach it through the
     * filter but fail the action check. It is registered without a handler, so it runs on the main
     * thread and listeners are called there.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_USB_PERMISSION)) {
                synchronized (this) {
                	setDevice(intent);
                }
            }
        }
        
        private void setDevice(Intent intent) {
        	// The device in the result replaces the one chosen by open(); on a refusal or a
        	// missing device the method returns with the connection still null and isOpened()
        	// false.
        	mUsbDev = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    		boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
    		if (SDKInfoSettingLoader.getInstance().isDebug())
    			Log.d(TAG, "UsbDev permissionGranted: " + permissionGranted);
    		
            if (mUsbDev == null || !permissionGranted)
            	return;
            
            mUsbConn = mUsbMgr.openDevice(mUsbDev);
            if (mUsbConn != null)
            {
            	// force = true lets Android detach a kernel driver that holds the interface.
            	// mOpened becomes true here, before the endpoints are checked, so an open
            	// connector may still lack a read or write endpoint.
            	mUsbConn.claimInterface(mUsbDev.getInterface(0), true);
            	mOpened = true;
				UsbInterface intf = mUsbDev.getInterface(0);
				try {
					// Endpoint 1 becomes the read endpoint only if its direction is IN;
					// getEndpoint throws for a missing index, and the catch keeps that from
					// stopping the write-endpoint lookup. mPacketSize comes from this endpoint and
					// sets the minimum read buffer.
					if (intf.getEndpoint(1).getDirection() == UsbConstants.USB_DIR_IN) {
						mEndPointRead = intf.getEndpoint(1);
						mPacketSize = mEndPointRead.getMaxPacketSize();
					}
				} catch (Exception e) {
					Log.e(TAG, "USB Device have no endPointRead");
				}
			    
			    try {
			    	// Endpoint 0 becomes the write endpoint only if its direction is OUT.
			    	if (intf.getEndpoint(0).getDirection() == UsbConstants.USB_DIR_OUT) 
						mEndPointWrite = intf.getEndpoint(0);
				} catch (Exception e) {
					Log.e(TAG, "USB Device have no endPointWrite");
				}
			    
			    // Listeners are told even when one or both endpoints were not found.
			    for(IUsbDeviceReady it : mListener) 
			    {
			    	it.UsbDeviceReady();
			    }
            }        	
        }
    };
    
    /**
     * Notified once per granted permission result; destory() sets it to null, after which adding a
     * listener throws NullPointerException.
     */
    private ArrayList<IUsbDeviceReady> mListener = null;
    
    /**
     * Registers the receiver at once, so each instance needs a matching destory() to unregister
     * it; setPackage keeps the permission broadcast inside this app.
     */
    public USBConnector(Context context)
    {
    	mContext = context;
    	mUsbDev = null;
        mUsbConn = null;
        mEndPointRead = null;
        mEndPointWrite = null;
        mListener = new ArrayList<IUsbDeviceReady>();
        
        mUsbMgr = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // Mutable, so the system can add the device and the grant to the permission result.
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()), PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        mContext.registerReceiver(mUsbReceiver, filter);
	}
    
	@Override
	public void close() {
		if (mUsbConn != null)
			mUsbConn.close();
		
		mOutputStream = null;
		mInputStream = null;
		mUsbConn = null;
		mUsbDev = null;
		// mPermissionIntent is rebuilt by open() when the connector is opened again.
		mPermissionIntent = null;
		mOpened = false;
	}
	
	/**
	 * Call once, last: a second call, or any add or remove of a listener afterwards, fails on the
	 * unregistered receiver or the null list.
	 */
	public void destory() {
		mContext.unregisterReceiver(mUsbReceiver);
		mListener.clear();
		mListener = null;
	}
	
	public void addUsbDeviceReadyListener(IUsbDeviceReady listener) {
		mListener.add(listener);
	}
	
	public void removeUsbDeviceReadyListener(IUsbDeviceReady listener) {
		mListener.remove(listener);
	}
	
	@Override
	public boolean isOpened() {
		return mOpened;
	}
	
	/**
	 * Runs one bulk transfer with a 500 ms timeout into the whole buffer, which is zeroed first so
	 * stale bytes don't look like data. It returns 0 with no transfer if the connection or read
	 * endpoint is missing, or if the buffer is shorter than a packet: with a 64-byte packet, a
	 * 32-byte buffer gives 0. Otherwise it returns bulkTransfer's count, which is negative on
	 * failure.
	 */
	private int readBulkData(byte[] readBuf)
	{
		if (mUsbConn == null)
		{
			return 0;
		}
		if (mEndPointRead == null)
		{
			return 0;
		}
		
		if(readBuf.length < mPacketSize)
		{
			return 0;
		}
		
		// initialize the read buffer
		Arrays.fill(readBuf, (byte) 0);
		int bytesReaded = mUsbConn.bulkTransfer(mEndPointRead, readBuf, readBuf.length, 500 );
		
		if(bytesReaded > 0 && SDKInfoSettingLoader.getInstance().isDebug()){
			StringBuilder sb = new StringBuilder();
			
			// The dump covers the full buffer, including the zero padding past the bytes read.
			for(int index=0; index<readBuf.length; index++) {
				sb.append(' ').append(String.format("%02X", readBuf[index]));
			}
			Log.d(TAG, String.format("read usb data [%s] : %s", mUsbIdentify, sb.toString()));
		}
		
		return bytesReaded;
	}
	
	/**
	 * Sends the data in chunks of up to 10240 bytes under one 5-second deadline, so 25000 bytes go
	 * out as 10240, 10240 and 4520. Each chunk's timeout is the time still left. The whole chunk
	 * is counted once bulkTransfer returns 0 or more, so on success the result equals the input
	 * length. If the connection or endpoint is missing, it returns 0 after the debug log.
	 */
	private int writeBulkData(byte[] writeBuf) throws Exception
	{
		if(SDKInfoSettingLoader.getInstance().isDebug()){
			StringBuilder sb = new StringBuilder();
			
			for(int index=0; index<writeBuf.length; index++) {
				sb.append(' ').append(String.format("%02X", writeBuf[index]));
			}
			Log.d(TAG, String.format("write usb data [%s] [Len = %d] : %s", mUsbIdentify, writeBuf.length, sb.toString()));
		}
		
		if (mUsbConn == null)
		{
			return 0;
		}
		if (mEndPointWrite == null)
		{
			return 0;
		}
		
		
		int len = writeBuf.length;
		int retLen = 0;
		
		synchronized (mOutputSync) {
			long lastSendTime = (new java.util.Date()).getTime() + 5000;// write timeout
			int batchSize = 10240; //10k
			byte[] buf = new byte[batchSize];
			int hasSendLength = 0;
			while(hasSendLength < len) {
				Arrays.fill(buf, (byte) 0);
				int sendLen = len - hasSendLength;
				if(sendLen > batchSize){
					sendLen = batchSize;
				}
				
				System.arraycopy(writeBuf, 0 + hasSendLength, buf, 0, sendLen);
				
				long leftTime = lastSendTime - (new java.util.Date()).getTime();
				// Once the deadline has passed, the write stops with a timeout, since a 0 timeout
				// makes bulkTransfer wait with no limit.
				if (leftTime <= 0)
					throw new Exception("Send timeout.");
				int timeout = (int)leftTime;
				int usbRet = mUsbConn.bulkTransfer(mEndPointWrite, buf, sendLen, timeout);
				if(usbRet >= 0){ //send success
					retLen += sendLen;
					hasSendLength += sendLen;
				}
				else{
					// A failure with more than 16 ms still left came well before the deadline, so
					// it is reported as a closed port rather than a timeout.
					if((int)(lastSendTime - (new java.util.Date()).getTime()) > 16){
						throw new Exception("Port closed.");
					}else{
						throw new Exception("Send timeout.");
					}
				}
			}
		}
	       
		return retLen;
	}
	
	@Override
	public boolean open(ConnectorConfig config) {
		if(isOpened())
			return false;
		
		mOpened = false;
		mVendorID = config.usbVid;
		mProductID = config.usbPid;
		mUsbIdentify = config.mUsbIdentify;
        
        if ((mUsbMgr.getDeviceList().size()) > 0)
		{
        	UsbDevice devices = null; 
           	for(UsbDevice device : mUsbMgr.getDeviceList().values()) {
           		if(SDKInfoSettingLoader.getInstance().isDebug())
           			Log.d(TAG , "UsbDevice:" + device.toString());
           		if(device.getVendorId() == mVendorID && device.getProductId() == mProductID) {
           			devices = device;
           			break;
           		}
           	}
        	
        	if (devices != null)
        	{
        		mUsbDev = devices;
        		if(SDKInfoSettingLoader.getInstance().isDebug())
        			Log.d(TAG, String.format("Open usb device [%s] : vid = 0x%04X, pid = 0x%04X", mUsbIdentify, mVendorID, mProductID));
        		if (mPermissionIntent == null)
        			mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()), PendingIntent.FLAG_MUTABLE);
        		mUsbMgr.requestPermission(mUsbDev, mPermissionIntent);
        		return true;
        	}
        	
        	if(SDKInfoSettingLoader.getInstance().isDebug()){
        		Log.d(TAG, String.format("Usb device [%s] open fail. (vid = 0x%04X, pid = 0x%04X)", mUsbIdentify, mVendorID, mProductID));
        	}
		}
		
		return false;
	}

	@Override
	public int write(byte[] buffer, int offset, int count) throws Exception {
		byte[] buf = new byte[count];
		System.arraycopy(buffer, 0 + offset, buf, 0, count);
		return writeBulkData(buf);
	}

	@Override
	public int read(byte[] buffer, int offset, int maxReadCount) {
		int ret = 0;
		if (offset == 0 && buffer.length == maxReadCount) {
			ret = readBulkData(buffer);
		} else {
			byte[] buf = new byte[maxReadCount];
			ret = readBulkData(buf);
			System.arraycopy(buf, 0, buffer, offset, maxReadCount);
		}

		return ret;
	}
	
	@Override
	public OutputStream getOutputStream() {
		if(mOutputStream == null)
			mOutputStream = new OutputStream()
			{
				@Override
				public void write(int oneByte) throws IOException {
					// Write failures are passed on to stream callers as an IOException.
					try 
					{
						byte[] writeBuf = new byte[1];
						writeBuf[0] = (byte) oneByte;
						USBConnector.this.write(writeBuf, 0, 1);
					} 
					catch (Exception e)
					{
						throw new IOException(e.getMessage(), e);
					}
				}
				@Override
				public void write(byte[] buffer, int offset, int count)
						throws IOException {
					try {
						USBConnector.this.write(buffer, offset, count);
					} catch (Exception e) {
						throw new IOException(e.getMessage(), e);
					}
				}
				
			};
		return mOutputStream;
	}
	
	@Override
	public InputStream getInputStream() {
		if(mInputStream == null)
			mInputStream = new InputStream()
			{
				private byte[] mPending = null;
				private int mPendingPos = 0;
				private int mPendingLen = 0;
				@Override
				public int read() throws IOException {
					// Reads a whole packet and hands it out one byte at a time, returning the
					// byte value 0-255, or -1 when nothing was read.
					if (mPendingPos >= mPendingLen) {
						// Sized to one packet, and at least 1 so that a zero packet size before
						// the device is ready still gives a valid array.
						mPending = new byte[Math.max(getBufferSize(), 1)];
						mPendingLen = USBConnector.this.read(mPending, 0, mPending.length);
						mPendingPos = 0;
						if (mPendingLen <= 0) {
							mPendingLen = 0;
							return -1;
						}
					}
					return mPending[mPendingPos++] & 0xFF;
				}
				@Override
				public int read(byte[] buffer, int offset, int maxReadCount)
						throws IOException {
					// Bytes left over from single-byte reads are returned first, up to the rest of
					// that packet, so no byte is skipped or reordered.
					if (mPendingPos < mPendingLen) {
						int n = Math.min(maxReadCount, mPendingLen - mPendingPos);
						System.arraycopy(mPending, mPendingPos, buffer, offset, n);
						mPendingPos += n;
						return n;
					}
					// The connector's result is passed on as is, so 0 or a negative bulkTransfer
					// value can come back here rather than -1.
					return USBConnector.this.read(buffer, offset, maxReadCount);
				}
				
			};
		
		return mInputStream;
	}
	
	@Override
	public int getBufferSize() {
		return mPacketSize;
	}
	
	public String getUsbIdentify() {
		return mUsbIdentify;
	}

	@Override
	public int available() {
		return 1;
	}

	@Override
	public int getType() {
		return 2;
	}

}
