/*
 * Maps each constant to a native int; swigToEnum finds the constant by linear search over
 * values().
 */
package com.ixnevan.teamviewerlib.swig.tvguibackend;

/**
 * Who started a connection (SWIG enum of the native core).
 */
public enum LoginInitiator {
  Unknown(0);

  private final int swigValue;

  LoginInitiator(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static LoginInitiator swigToEnum(int swigValue) {
    for (LoginInitiator v : values()) {
      if (v.swigValue == swigValue) {
        return v;
      }
    }
    // No match throws; for example, 1 fails because only Unknown(0) exists.
    throw new IllegalArgumentException("No enum " + LoginInitiator.class + " with value " + swigValue);
  }
}
