/*
 * Static calls fetch native backend objects and wrap each returned address in a Java object that
 * owns its native memory.
 */
package com.ixnevan.teamviewerlib.swig.tvmodellocator;

public class BackendFactoryAndroid
{
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  public BackendFactoryAndroid(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(BackendFactoryAndroid obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
  
  @Override
  protected void finalize()
  {
    delete();
  }
  
  public synchronized void delete()
  {
    // Clearing the flag before the native free and zeroing the address afterwards lets delete run
    // again, including from finalize, while freeing at most once.
    if (swigCPtr != 0L) {
      if (swigCMemOwn)
      {
        swigCMemOwn = false;
        BackendFactoryAndroidSWIGJNI.delete_BackendFactoryAndroid(swigCPtr);
      }
      swigCPtr = 0L;
    }
  }
  
  public static IBackendRootAndroid GetBackendRootAndroid()
  {
    long cPtr = BackendFactoryAndroidSWIGJNI.BackendFactoryAndroid_GetBackendRootAndroid();
    // A zero address maps to null instead of a wrapper.
    return cPtr == 0L ? null : new IBackendRootAndroid(cPtr, true);
  }
  
  public static SWIGTYPE_p_tvclientbase__IDispatcherPtr GetFrontendDispatcher()
  {
    // The address is wrapped without a zero check, so a wrapper is returned even for address 0.
    return new SWIGTYPE_p_tvclientbase__IDispatcherPtr(BackendFactoryAndroidSWIGJNI.BackendFactoryAndroid_GetFrontendDispatcher(), true);
  }
  
  public static ClientConnectorAndroid GetClientConnector()
  {
    long cPtr = BackendFactoryAndroidSWIGJNI.BackendFactoryAndroid_GetClientConnector();
    return cPtr == 0L ? null : new ClientConnectorAndroid(cPtr, true);
  }
}
