package com.ixnevan.teamviewerlib.swig.tvpartnerlist;

/**
 * Stand-in for the native partner list's id proxy, because that core is not built here. The id
 * itself serves as the pointer.
 */
public class PListDyngateID {
  private final long swigCPtr;

  public PListDyngateID(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  public PListDyngateID(long id) {
    this(id, true);
  }

  public static long getCPtr(PListDyngateID obj) {
    return obj == null ? 0L : obj.swigCPtr;
  }
}
