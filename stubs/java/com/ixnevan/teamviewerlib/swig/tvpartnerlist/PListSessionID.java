package com.ixnevan.teamviewerlib.swig.tvpartnerlist;

/**
 * Stand-in for the native partner list's id proxy, because that core is not built here. The id
 * itself serves as the pointer.
 */
public class PListSessionID {
  private final long swigCPtr;

  public PListSessionID(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  public PListSessionID(long id) {
    this(id, true);
  }

  public static long getCPtr(PListSessionID obj) {
    return obj == null ? 0L : obj.swigCPtr;
  }
}
