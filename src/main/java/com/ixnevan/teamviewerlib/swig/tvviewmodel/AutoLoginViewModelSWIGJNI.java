/*
 * Native entry points that trigger an auto-login attempt and free the view model.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class AutoLoginViewModelSWIGJNI {
  public final static native void AutoLoginViewModel_TryAutoLogin(long jarg1, AutoLoginViewModel jarg1_);
  public final static native void delete_AutoLoginViewModel(long jarg1);
}
