/*
 * Holds a native view model pointer with an ownership flag; after delete() the pointer is 0 and
 * the flag false, and getCPtr gives 0 for a null proxy.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

/**
 * Java proxy (SWIG) of the native partner list's login fragment view model.
 */
public class BLFragmentViewModel {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public BLFragmentViewModel(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(BLFragmentViewModel obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
      }
      swigCPtr = 0;
    }
  }
}
