/*
 * Native entry points for TfaCallback, plus the static method that native code calls to run
 * HandleTfaChallenge on the given Java object.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class TfaCallbackSWIGJNI {
  public final static native long new_TfaCallback();
  public final static native void delete_TfaCallback(long jarg1);
  public final static native void TfaCallback_director_connect(TfaCallback obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void TfaCallback_change_ownership(TfaCallback obj, long cptr, boolean take_or_release);
  public final static native void TfaCallback_HandleTfaChallenge(long jarg1, TfaCallback jarg1_);
  public final static native long TfaCallback_SWIGUpcast(long jarg1);
  private final static native void swig_module_init();
  
  static {
    swig_module_init();
  }

  public static void SwigDirector_TfaCallback_HandleTfaChallenge(TfaCallback self) {
     self.HandleTfaChallenge();
  }
}
