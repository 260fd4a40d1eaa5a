/*
 * Native entry points for a smart-pointer upcast, for deciding from an integer argument whether to
 * show the login fragment, and for deletion.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class BLFragmentViewModelSWIGJNI {
  public final static native long BLFragmentViewModel_SWIGSmartPtrUpcast(long jarg1);
  public final static native boolean BLFragmentViewModel_ShouldShowLoginFragment(long jarg1, BLFragmentViewModel jarg1_, int jarg2);
  public final static native void delete_BLFragmentViewModel(long jarg1);
}
