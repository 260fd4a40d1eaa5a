/*
 * Native bindings for GroupChangedSignalCallback, together with the create, delete and disconnect
 * entry points of SignalCallbackBase, plus the upcall that routes native events to Java.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class GroupChangedSignalCallbackSWIGJNI {
  public final static native long new_GroupChangedSignalCallback();
  public final static native void delete_GroupChangedSignalCallback(long jarg1);
  public final static native long GroupChangedSignalCallback_SWIGUpcast(long jarg1);
  public final static native void GroupChangedSignalCallback_director_connect(GroupChangedSignalCallback obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void GroupChangedSignalCallback_change_ownership(GroupChangedSignalCallback obj, long cptr, boolean take_or_release);
  public final static native void GroupChangedSignalCallback_OnGroupChanged(long jarg1, GroupChangedSignalCallback jarg1_);
  public final static native void delete_SignalCallbackBase(long jarg1);
  public final static native long new_SignalCallbackBase();
  public final static native void SignalCallbackBase_disconnect(long jarg1, SignalCallbackBase jarg1_);
  private final static native void swig_module_init();
  static {
    // Loading the class triggers this module initialisation once, ahead of any native call through
    // it.
    swig_module_init();
  }
  public static void SwigDirector_GroupChangedSignalCallback_OnGroupChanged(GroupChangedSignalCallback self) {
    // Called from native code with the Java object; a subclass override of OnGroupChanged receives
    // the event.
    self.OnGroupChanged();
  }

}
