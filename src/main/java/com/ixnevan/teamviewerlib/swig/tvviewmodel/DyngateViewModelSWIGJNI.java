/*
 * Native entry points that read a display name and a password as Java strings, set a
 * had-connection flag, and free the view model.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class DyngateViewModelSWIGJNI {
  public final static native String DyngateViewModel_GetDisplayName(long jarg1, DyngateViewModel jarg1_);
  public final static native String DyngateViewModel_GetPassword(long jarg1, DyngateViewModel jarg1_);
  public final static native void DyngateViewModel_SetHadConnectionFlag(long jarg1, DyngateViewModel jarg1_);
  public final static native void delete_DyngateViewModel(long jarg1);
}
