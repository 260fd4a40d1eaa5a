/*
 * Holds a native callback pointer with an ownership flag; HandleTfaChallenge does nothing here and
 * is left for a subclass to override.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

/**
 * Java proxy (SWIG) of the native two-factor challenge callback interface.
 */
public class ITfaCallback {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public ITfaCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(ITfaCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * The first call zeroes the pointer and drops ownership; later calls, the finalizer included,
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

  public void HandleTfaChallenge() {
  }
}
