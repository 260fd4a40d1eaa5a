/*
 * Holds a pointer to a native account view model and reads its login state, turning the returned
 * integer back into a LoginState value.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

import com.ixnevan.teamviewerlib.swig.tvguibackend.LoginState;

public class AccountViewModelBase {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  public AccountViewModelBase(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(AccountViewModelBase obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // A zero pointer marks the wrapper as already deleted, so any later delete call does nothing.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AccountViewModelBaseSWIGJNI.delete_AccountViewModelBase(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public LoginState GetLoginState() {
    return LoginState.swigToEnum(AccountViewModelBaseSWIGJNI.AccountViewModelBase_GetLoginState(swigCPtr, this));
  }

}
