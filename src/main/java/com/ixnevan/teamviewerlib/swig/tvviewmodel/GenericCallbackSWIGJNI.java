/*
 * Declares the native entry points behind GenericCallback and the static upcalls native code uses
 * to reach a Java subclass.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

import com.ixnevan.teamviewerlib.swig.tvguibackend.ErrorCode;

public class GenericCallbackSWIGJNI {
  public final static native long new_GenericCallback();
  public final static native void delete_GenericCallback(long jarg1);
  public final static native long GenericCallback_SWIGUpcast(long jarg1);
  public final static native void GenericCallback_director_connect(GenericCallback obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void GenericCallback_change_ownership(GenericCallback obj, long cptr, boolean take_or_release);
  public final static native void GenericCallback_OnSuccess(long jarg1, GenericCallback jarg1_);
  public final static native void GenericCallback_OnError(long jarg1, GenericCallback jarg1_, long jarg2, ErrorCode jarg2_);
  private final static native void swig_module_init();
  static {
    // Runs once when the class loads, before any of the native methods above can be called.
    swig_module_init();
  }
  public static void SwigDirector_GenericCallback_OnSuccess(GenericCallback self) {
    self.OnSuccess();
  }
  public static void SwigDirector_GenericCallback_OnError(GenericCallback self, long error) {
    // Hands the raw error pointer to a new ErrorCode with false in the ownership position used by
    // this package's wrappers, then dispatches to the Java OnError.
    self.OnError(new ErrorCode(error, false));
  }

}
