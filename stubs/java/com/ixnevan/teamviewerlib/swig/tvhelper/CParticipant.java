package com.ixnevan.teamviewerlib.swig.tvhelper;

/**
 * Stand-in for the native core's participant proxy, because that core is not built here: a
 * participant supports no stream features.
 */
public class CParticipant {
  private final long swigCPtr;

  public CParticipant(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  public static long getCPtr(CParticipant obj) {
    return obj == null ? 0L : obj.swigCPtr;
  }

  public long GetSupportedStreamFeatures(int streamType) {
    return 0L;
  }
}
