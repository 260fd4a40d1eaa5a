/*
 * Wraps a native backend root pointer and hands out proxies for its account and client connector.
 * delete(), also run by the finalizer, frees the root once, and only when this proxy owns it.
 */
package com.ixnevan.teamviewerlib.swig.tvmodellocator;

/**
 * Java proxy (SWIG) of the native backend root: the account and the client connector.
 */
public class IBackendRootAndroid {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public IBackendRootAndroid(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(IBackendRootAndroid obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        IBackendRootAndroidSWIGJNI.delete_IBackendRootAndroid(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public com.ixnevan.teamviewerlib.swig.tvguibackend.IAccountAndroid GetAccount() {
    long cPtr = IBackendRootAndroidSWIGJNI.IBackendRootAndroid_GetAccount(swigCPtr, this);
    // A zero pointer becomes null; otherwise every call builds a new proxy marked as owner, so
    // each returned object frees its pointer when deleted or finalized.
    return (cPtr == 0) ? null : new com.ixnevan.teamviewerlib.swig.tvguibackend.IAccountAndroid(cPtr, true);
  }

  public IPListClientConnector GetClientConnector() {
    long cPtr = IBackendRootAndroidSWIGJNI.IBackendRootAndroid_GetClientConnector(swigCPtr, this);
    return (cPtr == 0) ? null : new IPListClientConnector(cPtr, true);
  }
}
