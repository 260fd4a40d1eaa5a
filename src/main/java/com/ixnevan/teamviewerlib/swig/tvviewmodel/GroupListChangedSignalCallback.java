/*
 * Pairs a native callback with a Java object: code may call OnGroupListChanged directly, and a
 * subclass that overrides it receives native events through GroupListChangedSignalCallbackSWIGJNI.
 * Ownership sits in the inherited flag, which delete, the finalizer and the ownership methods all
 * read or change.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class GroupListChangedSignalCallback extends SignalCallbackBase {
  private transient long swigCPtr;

  public GroupListChangedSignalCallback(long cPtr, boolean cMemoryOwn) {
    super(GroupListChangedSignalCallbackSWIGJNI.GroupListChangedSignalCallback_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  public static long getCPtr(GroupListChangedSignalCallback obj) {
    // A null wrapper maps to address 0, so native code receives a null pointer instead of the call
    // failing with NullPointerException.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        GroupListChangedSignalCallbackSWIGJNI.delete_GroupListChangedSignalCallback(swigCPtr);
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
    // Updates the Java flag and the native side together so both agree that native code now owns
    // the object and delete must not free it.
    GroupListChangedSignalCallbackSWIGJNI.GroupListChangedSignalCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    GroupListChangedSignalCallbackSWIGJNI.GroupListChangedSignalCallback_change_ownership(this, swigCPtr, true);
  }

  public void OnGroupListChanged() {
    GroupListChangedSignalCallbackSWIGJNI.GroupListChangedSignalCallback_OnGroupListChanged(swigCPtr, this);
  }

  public GroupListChangedSignalCallback() {
    this(GroupListChangedSignalCallbackSWIGJNI.new_GroupListChangedSignalCallback(), true);
    GroupListChangedSignalCallbackSWIGJNI.GroupListChangedSignalCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}
