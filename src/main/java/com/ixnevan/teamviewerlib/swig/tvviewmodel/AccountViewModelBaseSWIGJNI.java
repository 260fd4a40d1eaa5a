/*
 * Native entry points that read an account view model's login state and free the view model.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class AccountViewModelBaseSWIGJNI {
  public final static native int AccountViewModelBase_GetLoginState(long jarg1, AccountViewModelBase jarg1_);
  public final static native void delete_AccountViewModelBase(long jarg1);
}
