/*
 * Native entry points for backend-root objects: two getters that take the native address and its
 * Java wrapper, and a destructor that takes the address alone.
 */
package com.ixnevan.teamviewerlib.swig.tvmodellocator;

public class IBackendRootAndroidSWIGJNI
{
  public static final native long IBackendRootAndroid_GetAccount(long paramLong, IBackendRootAndroid paramIBackendRootAndroid);
  
  public static final native long IBackendRootAndroid_GetClientConnector(long paramLong, IBackendRootAndroid paramIBackendRootAndroid);
  
  public static final native void delete_IBackendRootAndroid(long paramLong);
}
