/*
 * Subclass of ITfaCallback whose native object can call into Java: the constructor creates it and
 * connects it to this instance, so native HandleTfaChallenge calls reach a Java override.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class TfaCallback extends ITfaCallback {
  private transient long swigCPtr;
  
  public TfaCallback(long cPtr, boolean cMemoryOwn) {
    // The parent gets the upcast base-class pointer, while this class keeps the derived one.
    super(TfaCallbackSWIGJNI.TfaCallback_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }
  
 public static long getCPtr(TfaCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @Override
  protected void finalize() {
    delete();
  }
  
  @Override
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TfaCallbackSWIGJNI.delete_TfaCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }
  
  protected void swigDirectorDisconnect() {
    // Dropping ownership first makes delete zero the pointers without freeing the native object.
    swigCMemOwn = false;
    delete();
  }
  
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    TfaCallbackSWIGJNI.TfaCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    TfaCallbackSWIGJNI.TfaCallback_change_ownership(this, swigCPtr, true);
  }
  
  public TfaCallback() {
    this(TfaCallbackSWIGJNI.new_TfaCallback(), true);
    TfaCallbackSWIGJNI.TfaCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  @Override
  public void HandleTfaChallenge() {
    TfaCallbackSWIGJNI.TfaCallback_HandleTfaChallenge(swigCPtr, this);
  }
 
}
