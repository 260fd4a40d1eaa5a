/*
 * Sends printer I/O through an EloPeripheralManager instead of direct file streams. The
 * constructor opens the device path through the manager and keeps the integer handle it returns.
 * readPrinter, writePrinter and close pass that handle back to the same manager, and read and
 * write first check it against -1.
 */
package com.jalmetro.paypoint.register2.printer;

import android.content.Context;
import android.util.Log;

import com.jalmetro.library.EloPeripheralManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort 
{
    /** /////////////////////////////////////////////////////////////////////// 
     *  API switch: true, printer access goes through the SDK API.
     */
    public static final boolean USE_SDK_API = true;
    
	private static final String TAG = "SDK_API_PRINTER";
	private static final String VERSION = "1.0.0";
	
	private  EloPeripheralManager mEloManager;
	/**
	 * Handle returned by openPrinter; readPrinter and writePrinter treat -1 as not open.
	 */
	private int mIntFd;
	
	private FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;
	
	public SerialPort(Context ctx, File device, int baudrate, int flags) 
			throws SecurityException, IOException 
	{
	    mEloManager= new EloPeripheralManager(ctx, null);
        // The absolute path, baud rate and flags are passed to the manager unchanged.
        mIntFd = mEloManager.openPrinter(device.getAbsolutePath(), baudrate, flags);
        
		getVersion();
		
        Log.d(TAG, "SerialPort(), mIntFd: " + mIntFd);
	}
	
	/**
	 * Logs and returns the fixed VERSION string.
	 */
	public String getVersion()
    {
        Log.d(TAG, "SDK API's PRINTER layer version: " + VERSION);
        return VERSION;
    }
	
	// Getters
	public InputStream getInputStream() {
		return mFileInputStream;
	}
	
	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}
	
	public void close() 
	{
        Log.d(TAG, "closePrinter: " + mIntFd);
        // The handle is passed on without the -1 check that read and write make.
        mEloManager.closePrinter(mIntFd);
	}
	
	public int readPrinter(byte[] buff)
	{
	    Log.d(TAG, "readPrinter: " + mIntFd);
        if(mIntFd != -1)
        {
           // Returns whatever the manager returns for this handle and buffer.
           return mEloManager.readPrinter(mIntFd, buff);
        }
        return -1;
	}
	
	public void writePrinter(byte[] buff, int length)
	{
	    Log.d(TAG, "writePrinter: " + mIntFd);
    	// With a handle of -1 the write is silently skipped, and length is passed on without being
    	// checked against buff.
    	if(mIntFd != -1)
        {
            mEloManager.writePrinter(mIntFd, buff, length);
        }
	}
	
	/* JNI */
	private native static FileDescriptor nativeOpen(String path, int baudrate, int flags);
	private native void nativeClose();
}
