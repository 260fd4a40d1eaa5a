/*
 * Connects a native callback to Java: the wrapper forwards OnGroupMemberListChanged to native
 * code, and a Java subclass overriding it receives events relayed by
 * GroupMemberListChangedSignalCallbackSWIGJNI. delete clears this class's pointer before handing
 * on to the base's delete, and runs from the finalizer or from explicit calls.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class GroupMemberListChangedSignalCallback extends SignalCallbackBase {
  /**
   * Address typed as this class; zero after delete.
   */
  private transient long swigCPtr;

  public GroupMemberListChangedSignalCallback(long cPtr, boolean cMemoryOwn) {
    super(GroupMemberListChangedSignalCallbackSWIGJNI.GroupMemberListChangedSignalCallback_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  public static long getCPtr(GroupMemberListChangedSignalCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // A zero pointer means this layer is already deleted, so only the base's delete still runs.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        GroupMemberListChangedSignalCallbackSWIGJNI.delete_GroupMemberListChangedSignalCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    GroupMemberListChangedSignalCallbackSWIGJNI.GroupMemberListChangedSignalCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    GroupMemberListChangedSignalCallbackSWIGJNI.GroupMemberListChangedSignalCallback_change_ownership(this, swigCPtr, true);
  }

  public void OnGroupMemberListChanged() {
    GroupMemberListChangedSignalCallbackSWIGJNI.GroupMemberListChangedSignalCallback_OnGroupMemberListChanged(swigCPtr, this);
  }

  public GroupMemberListChangedSignalCallback() {
    this(GroupMemberListChangedSignalCallbackSWIGJNI.new_GroupMemberListChangedSignalCallback(), true);
    // Registers this object with the native side so later native events call back into it.
    GroupMemberListChangedSignalCallbackSWIGJNI.GroupMemberListChangedSignalCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}
