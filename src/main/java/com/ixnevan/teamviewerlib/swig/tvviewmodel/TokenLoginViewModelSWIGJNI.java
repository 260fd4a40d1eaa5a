/*
 * Native entry points for the token login view model: a logged-in check by string, a login attempt
 * taking an IGenericCallback, pointer upcasting and freeing.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class TokenLoginViewModelSWIGJNI {
  public final static native boolean TokenLoginViewModel_IsCurrentlyLoggedIn(long jarg1, TokenLoginViewModel jarg1_, String jarg2);
  public final static native void TokenLoginViewModel_TryLogin(long jarg1, TokenLoginViewModel jarg1_, String jarg2, String jarg3, long jarg4, long jarg5, IGenericCallback jarg6);
  public final static native long TokenLoginViewModel_SWIGSmartPtrUpcast(long jarg1);
  public final static native void delete_TokenLoginViewModel(long jarg1);
}
