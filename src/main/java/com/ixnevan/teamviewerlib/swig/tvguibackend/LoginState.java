/*
 * Maps each login state to a native int; swigToEnum finds the constant by linear search over
 * values().
 */
package com.ixnevan.teamviewerlib.swig.tvguibackend;

/**
 * Account login state (SWIG enum of the native core).
 */
public enum LoginState {
  LoggedOut(0),
  LoggingIn(1),
  LoggedIn(2);

  private final int swigValue;

  LoginState(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static LoginState swigToEnum(int swigValue) {
    for (LoginState v : values()) {
      if (v.swigValue == swigValue) {
        return v;
      }
    }
    // Values outside 0 to 2 throw, e.g. 3, while 2 maps to LoggedIn.
    throw new IllegalArgumentException("No enum " + LoginState.class + " with value " + swigValue);
  }
}
