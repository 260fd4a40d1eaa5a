/*
 * Binder interface returning a ParcelFileDescriptor for a bus index and the getECDevicePath
 * string, each able to throw RemoteException.
 */
package com.selnemex.core.i2c;

import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface II2CControlManager extends IInterface {
	public ParcelFileDescriptor openI2cDevice(int busIndex) throws RemoteException;
	public String getECDevicePath() throws RemoteException;
}
