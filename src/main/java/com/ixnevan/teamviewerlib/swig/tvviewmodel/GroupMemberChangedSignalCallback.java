/*
 * Wraps a native callback: OnGroupMemberChanged can be called from Java or overridden to receive
 * native events relayed by GroupMemberChangedSignalCallbackSWIGJNI. Construction either adopts an
 * existing pointer with a given ownership or, with no arguments, creates and connects a native
 * object owned by Java.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class GroupMemberChangedSignalCallback extends SignalCallbackBase {
  private transient long swigCPtr;

  public GroupMemberChangedSignalCallback(long cPtr, boolean cMemoryOwn) {
    super(GroupMemberChangedSignalCallbackSWIGJNI.GroupMemberChangedSignalCallback_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  public static long getCPtr(GroupMemberChangedSignalCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so concurrent calls, including the finalizer thread, cannot both see a non-zero
   * pointer and free it twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        GroupMemberChangedSignalCallbackSWIGJNI.delete_GroupMemberChangedSignalCallback(swigCPtr);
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
    GroupMemberChangedSignalCallbackSWIGJNI.GroupMemberChangedSignalCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    // Setting the flag means a later delete will free the native object.
    GroupMemberChangedSignalCallbackSWIGJNI.GroupMemberChangedSignalCallback_change_ownership(this, swigCPtr, true);
  }

  public void OnGroupMemberChanged() {
    GroupMemberChangedSignalCallbackSWIGJNI.GroupMemberChangedSignalCallback_OnGroupMemberChanged(swigCPtr, this);
  }

  public GroupMemberChangedSignalCallback() {
    this(GroupMemberChangedSignalCallbackSWIGJNI.new_GroupMemberChangedSignalCallback(), true);
    GroupMemberChangedSignalCallbackSWIGJNI.GroupMemberChangedSignalCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}
