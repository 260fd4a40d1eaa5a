/*
 * Maps native integer codes to Java constants and back.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

/**
 * Kind of a partner list group member (SWIG enum of the native core).
 */
public enum GroupMemberType {
  Unknown(0);

  private final int swigValue;

  GroupMemberType(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Searches the constants in order: swigToEnum(0) gives Unknown, while any other code, such as 1,
   * throws IllegalArgumentException.
   */
  public static GroupMemberType swigToEnum(int swigValue) {
    for (GroupMemberType v : values()) {
      if (v.swigValue == swigValue) {
        return v;
      }
    }
    throw new IllegalArgumentException("No enum " + GroupMemberType.class + " with value " + swigValue);
  }
}
