/*
 * Wraps a native auto-login view model. TryAutoLogin forwards to native code, and delete frees the
 * native object only when this wrapper owns it.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class AutoLoginViewModel {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  public AutoLoginViewModel(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(AutoLoginViewModel obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AutoLoginViewModelSWIGJNI.delete_AutoLoginViewModel(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * After delete, this call passes a zero pointer to native code.
   */
  public void TryAutoLogin() {
    AutoLoginViewModelSWIGJNI.AutoLoginViewModel_TryAutoLogin(swigCPtr, this);
  }

}
