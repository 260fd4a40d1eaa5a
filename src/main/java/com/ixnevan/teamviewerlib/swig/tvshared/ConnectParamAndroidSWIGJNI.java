/*
 * Declares static native entry points for a connect-parameter object: construction, creation as a
 * weak pointer, deletion, and access to a static pointer field, all exchanging native addresses as
 * longs.
 */
package com.ixnevan.teamviewerlib.swig.tvshared;

public class ConnectParamAndroidSWIGJNI
{
  public static final native long CConnectParamAndroid_CreateAsWeakPtr(int paramInt1, int paramInt2, boolean paramBoolean);

  public static final native void CConnectParamAndroid_DeleteConnectParamPtr();

  public static final native void delete_CConnectParamAndroid(long paramLong);

  public static final native long m_ConnectParamPtr_get();

  public static final native void m_ConnectParamPtr_set(long paramLong);

  public static final native long new_CConnectParamAndroid(int paramInt1, int paramInt2, boolean paramBoolean);
}
