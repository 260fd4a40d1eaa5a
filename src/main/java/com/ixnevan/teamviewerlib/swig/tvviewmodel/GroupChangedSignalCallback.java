/*
 * Java face of a native callback built on SignalCallbackBase; subclasses override OnGroupChanged,
 * which the upcall in GroupChangedSignalCallbackSWIGJNI invokes. It keeps its own typed pointer
 * while the base receives the upcast one, and delete releases this layer before calling the base's
 * delete.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class GroupChangedSignalCallback extends SignalCallbackBase {
  private transient long swigCPtr;

  public GroupChangedSignalCallback(long cPtr, boolean cMemoryOwn) {
    // The base class is given the upcast address, so each layer stores the address for its own
    // type.
    super(GroupChangedSignalCallbackSWIGJNI.GroupChangedSignalCallback_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  public static long getCPtr(GroupChangedSignalCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        GroupChangedSignalCallbackSWIGJNI.delete_GroupChangedSignalCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  protected void swigDirectorDisconnect() {
    // Dropping ownership first means delete only forgets the pointer and leaves the native object
    // alive.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    GroupChangedSignalCallbackSWIGJNI.GroupChangedSignalCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    GroupChangedSignalCallbackSWIGJNI.GroupChangedSignalCallback_change_ownership(this, swigCPtr, true);
  }

  public void OnGroupChanged() {
    GroupChangedSignalCallbackSWIGJNI.GroupChangedSignalCallback_OnGroupChanged(swigCPtr, this);
  }

  public GroupChangedSignalCallback() {
    this(GroupChangedSignalCallbackSWIGJNI.new_GroupChangedSignalCallback(), true);
    GroupChangedSignalCallbackSWIGJNI.GroupChangedSignalCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}
