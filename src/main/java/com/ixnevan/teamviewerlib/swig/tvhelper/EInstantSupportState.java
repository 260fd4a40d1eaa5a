/*
 * Integer codes for an instant support state: zero is undefined, then open, then closed.
 */
package com.ixnevan.teamviewerlib.swig.tvhelper;

public final class EInstantSupportState {
  public final static int InstantSupportState_Undefined = 0;
  public final static int InstantSupportState_Open = 1;
  public final static int InstantSupportState_Closed = 2;
}
