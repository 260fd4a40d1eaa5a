/*
 * Holds the native methods used by GroupListChangedSignalCallback, repeats the SignalCallbackBase
 * entry points, and exposes the static upcall native code invokes on an event.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class GroupListChangedSignalCallbackSWIGJNI {
  public final static native long new_GroupListChangedSignalCallback();
  public final static native void delete_GroupListChangedSignalCallback(long jarg1);
  public final static native long GroupListChangedSignalCallback_SWIGUpcast(long jarg1);
  /**
   * The wrapper's no-argument constructor passes its ownership flag as mem_own and true as
   * weak_global.
   */
  public final static native void GroupListChangedSignalCallback_director_connect(GroupListChangedSignalCallback obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void GroupListChangedSignalCallback_change_ownership(GroupListChangedSignalCallback obj, long cptr, boolean take_or_release);
  public final static native void GroupListChangedSignalCallback_OnGroupListChanged(long jarg1, GroupListChangedSignalCallback jarg1_);
  public final static native void delete_SignalCallbackBase(long jarg1);
  public final static native long new_SignalCallbackBase();
  public final static native void SignalCallbackBase_disconnect(long jarg1, SignalCallbackBase jarg1_);
  private final static native void swig_module_init();
  static {
    // Runs when the class is first loaded.
    swig_module_init();
  }
  public static void SwigDirector_GroupListChangedSignalCallback_OnGroupListChanged(GroupListChangedSignalCallback self) {
    // Virtual dispatch here reaches any Java override of OnGroupListChanged.
    self.OnGroupListChanged();
  }

}
