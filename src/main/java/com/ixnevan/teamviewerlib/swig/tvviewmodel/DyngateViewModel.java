/*
 * Holds a native view model pointer and forwards one call, SetHadConnectionFlag, to it through the
 * JNI class.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

/**
 * Java proxy (SWIG) of the native partner list's view model of one partner id.
 */
public class DyngateViewModel {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public DyngateViewModel(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(DyngateViewModel obj) {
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

  public void SetHadConnectionFlag() {
    // Sends whatever pointer the proxy holds, which is 0 once delete() has run.
    DyngateViewModelSWIGJNI.DyngateViewModel_SetHadConnectionFlag(swigCPtr, this);
  }
}
