/*
 * Wraps a native callback so Java can call it and, by overriding OnSuccess and OnError, receive
 * its events through the upcalls in GenericCallbackSWIGJNI. The inherited ownership flag decides
 * whether delete frees the native object.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

import com.ixnevan.teamviewerlib.swig.tvguibackend.ErrorCode;

public class GenericCallback extends IGenericCallback {
  private transient long swigCPtr;

  public GenericCallback(long cPtr, boolean cMemoryOwn) {
    super(GenericCallbackSWIGJNI.GenericCallback_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  public static long getCPtr(GenericCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clears the flag before the native delete and zeroes the pointer, so a second call, such as the
   * finalizer after an explicit delete, does not free the object twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        GenericCallbackSWIGJNI.delete_GenericCallback(swigCPtr);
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
    GenericCallbackSWIGJNI.GenericCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    GenericCallbackSWIGJNI.GenericCallback_change_ownership(this, swigCPtr, true);
  }

  public void OnSuccess() {
    GenericCallbackSWIGJNI.GenericCallback_OnSuccess(swigCPtr, this);
  }

  public void OnError(ErrorCode error) {
    GenericCallbackSWIGJNI.GenericCallback_OnError(swigCPtr, this, ErrorCode.getCPtr(error), error);
  }

  public GenericCallback() {
    // Creates a native object owned by Java, then connects it so native calls reach this object's
    // overrides.
    this(GenericCallbackSWIGJNI.new_GenericCallback(), true);
    GenericCallbackSWIGJNI.GenericCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}
