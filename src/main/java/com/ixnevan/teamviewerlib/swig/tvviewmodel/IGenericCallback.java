/*
 * Holds a native callback pointer with an ownership flag and offers OnSuccess and OnError for a
 * subclass to override; here both do nothing.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

/**
 * Java proxy (SWIG) of the native generic result callback interface.
 */
public class IGenericCallback {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public IGenericCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(IGenericCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * The first call zeroes the pointer and drops ownership; later calls find the pointer 0 and
   * return at once.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
      }
      swigCPtr = 0;
    }
  }

  public void OnSuccess() {
  }

  public void OnError(com.ixnevan.teamviewerlib.swig.tvguibackend.ErrorCode error) {
  }
}
