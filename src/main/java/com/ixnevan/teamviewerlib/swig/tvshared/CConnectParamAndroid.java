/*
 * Wraps a native connect-parameter object held as a raw pointer in swigCPtr; JNI calls take that
 * pointer, and delete frees the native object at most once, and only when this wrapper owns it.
 */
package com.ixnevan.teamviewerlib.swig.tvshared;

public class CConnectParamAndroid
{

	private transient long		swigCPtr;

	protected transient boolean	swigCMemOwn;

	public CConnectParamAndroid(long cPtr, boolean cMemoryOwn)
	{
		this.swigCMemOwn = cMemoryOwn;
		this.swigCPtr = cPtr;
	}

	/**
	 * A null wrapper maps to pointer 0, so callers can pass the result straight into a native
	 * call.
	 */
	public static long getCPtr(CConnectParamAndroid connectParam)
	{
		if (connectParam == null)
		{
			return 0L;
		}

		return connectParam.swigCPtr;
	}

	protected void finalize()
	{
		delete();
	}

	/**
	 * The ownership flag is cleared before the native delete, so a second call, or finalize after
	 * an explicit delete, frees nothing twice; the pointer is zeroed even when not owned.
	 */
	public synchronized void delete()
	{
		if (swigCPtr != 0L)
		{
			if (swigCMemOwn)
			{
				swigCMemOwn = false;
				ConnectParamAndroidSWIGJNI.delete_CConnectParamAndroid(swigCPtr);
			}
			swigCPtr = 0L;
		}
	}

	public CConnectParamAndroid(int firstValue, int secondValue, boolean flag)
	{
		this(ConnectParamAndroidSWIGJNI.new_CConnectParamAndroid(firstValue, secondValue, flag), true);
	}

	public static SWIGTYPE_p_ConnectParamWeakPtr CreateAsWeakPtr(int firstValue, int secondValue, boolean flag)
	{
		// The returned weak-pointer wrapper owns its native memory; it is the type that
		// CParticipantManager.SetSessionConnectionParam accepts.
		return new SWIGTYPE_p_ConnectParamWeakPtr(ConnectParamAndroidSWIGJNI.CConnectParamAndroid_CreateAsWeakPtr(
				firstValue, secondValue, flag), true);
	}

	public static void DeleteConnectParamPtr()
	{
		ConnectParamAndroidSWIGJNI.CConnectParamAndroid_DeleteConnectParamPtr();
	}

}
