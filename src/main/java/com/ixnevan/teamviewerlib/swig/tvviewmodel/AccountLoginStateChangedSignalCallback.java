/*
 * Wraps a native login-state callback as a SWIG director, so Java code can subclass it and have
 * native code call OnLoginStateChanged on the subclass. The no-argument constructor creates the
 * native object and connects the director. delete frees the native object at most once, and the
 * two ownership methods shift between Java and native code the duty of freeing it.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

import com.ixnevan.teamviewerlib.swig.tvguibackend.LoginState;

public class AccountLoginStateChangedSignalCallback extends SignalCallbackBase {
  private transient long swigCPtr;

  public AccountLoginStateChangedSignalCallback(long cPtr, boolean cMemoryOwn) {
    // The upcast pointer goes to the base class, while this class keeps the raw pointer for its
    // own native calls.
    super(AccountLoginStateChangedSignalCallbackSWIGJNI.AccountLoginStateChangedSignalCallback_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  public static long getCPtr(AccountLoginStateChangedSignalCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        // The flag is cleared before freeing, so a later delete from finalize or a disconnect
        // never frees the same native object twice.
        AccountLoginStateChangedSignalCallbackSWIGJNI.delete_AccountLoginStateChangedSignalCallback(swigCPtr);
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
    AccountLoginStateChangedSignalCallbackSWIGJNI.AccountLoginStateChangedSignalCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    AccountLoginStateChangedSignalCallbackSWIGJNI.AccountLoginStateChangedSignalCallback_change_ownership(this, swigCPtr, true);
  }

  public void OnLoginStateChanged(LoginState login_state) {
    AccountLoginStateChangedSignalCallbackSWIGJNI.AccountLoginStateChangedSignalCallback_OnLoginStateChanged(swigCPtr, this, login_state.swigValue());
  }

  public AccountLoginStateChangedSignalCallback() {
    this(AccountLoginStateChangedSignalCallbackSWIGJNI.new_AccountLoginStateChangedSignalCallback(), true);
    AccountLoginStateChangedSignalCallbackSWIGJNI.AccountLoginStateChangedSignalCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}
