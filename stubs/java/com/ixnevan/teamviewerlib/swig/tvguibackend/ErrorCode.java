package com.ixnevan.teamviewerlib.swig.tvguibackend;

/**
 * Stand-in for the native core's error code proxy, because that core is not built here. Holds
 * only the pointer it was given.
 */
public class ErrorCode {
  private final long swigCPtr;

  public ErrorCode(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  public static long getCPtr(ErrorCode obj) {
    return obj == null ? 0L : obj.swigCPtr;
  }
}
