/*
 * Holds a native view model pointer and an ownership flag, with no operations of its own; getCPtr
 * gives that pointer, or 0 for null, for use in native calls.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

/**
 * Java proxy (SWIG) of the native service case list view model.
 */
public class ServiceCaseListViewModel {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public ServiceCaseListViewModel(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(ServiceCaseListViewModel obj) {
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
