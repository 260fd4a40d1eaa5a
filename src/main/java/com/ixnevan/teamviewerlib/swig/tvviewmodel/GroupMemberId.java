/*
 * Holds a native identifier made of a GroupMemberType and a numeric member id, readable through
 * the two getters; unlike the callbacks it has no base class and keeps its own ownership flag.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class GroupMemberId {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  public GroupMemberId(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(GroupMemberId obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        GroupMemberIdSWIGJNI.delete_GroupMemberId(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public GroupMemberId(GroupMemberType type, long memberId) {
    // The enum is sent as its swigValue integer and read back by getType through swigToEnum; a
    // null type throws NullPointerException here.
    this(GroupMemberIdSWIGJNI.new_GroupMemberId(type.swigValue(), memberId), true);
  }

  public GroupMemberType getType() {
    return GroupMemberType.swigToEnum(GroupMemberIdSWIGJNI.GroupMemberId_type_get(swigCPtr, this));
  }

  public long getMemberId() {
    return GroupMemberIdSWIGJNI.GroupMemberId_memberId_get(swigCPtr, this);
  }

}
