/*
 * Native constructor, destructor and field getters for GroupMemberId; the type travels as an int
 * and the member id as a long.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class GroupMemberIdSWIGJNI {
  public final static native long new_GroupMemberId(int jarg1, long jarg2);
  public final static native void delete_GroupMemberId(long jarg1);
  public final static native int GroupMemberId_type_get(long jarg1, GroupMemberId jarg1_);
  public final static native long GroupMemberId_memberId_get(long jarg1, GroupMemberId jarg1_);
}
