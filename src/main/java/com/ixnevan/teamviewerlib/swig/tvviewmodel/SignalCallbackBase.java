/*
 * Wraps a native signal-callback object through a raw pointer with an ownership flag, and routes
 * creation, freeing and disconnecting through the service-case-list signal callback's native entry
 * points.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class SignalCallbackBase {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  public SignalCallbackBase(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(SignalCallbackBase obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Frees only when owned, then zeroes the pointer, so later calls and finalize do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ServiceCaseListChangedSignalCallbackSWIGJNI.delete_SignalCallbackBase(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public void disconnect() {
    ServiceCaseListChangedSignalCallbackSWIGJNI.SignalCallbackBase_disconnect(swigCPtr, this);
  }

  public SignalCallbackBase() {
    this(ServiceCaseListChangedSignalCallbackSWIGJNI.new_SignalCallbackBase(), true);
  }

}
