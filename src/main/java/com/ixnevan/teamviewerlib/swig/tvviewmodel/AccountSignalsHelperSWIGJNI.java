/*
 * Declares the native entry points that register a login-state callback on an account view model
 * and that free the helper.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class AccountSignalsHelperSWIGJNI {
  public final static native void AccountSignalsHelper_RegisterAccountLoginStateChangedSlot(long jarg1, AccountViewModelBase jarg1_, long jarg2, AccountLoginStateChangedSignalCallback jarg2_);
  public final static native void delete_AccountSignalsHelper(long jarg1);
}
