/*
 * Native bindings for GroupMemberChangedSignalCallback: construction, deletion, upcast, director
 * connection, ownership change and the event method, plus the SignalCallbackBase entry points and
 * an upcall used by native code.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class GroupMemberChangedSignalCallbackSWIGJNI {
  public final static native long new_GroupMemberChangedSignalCallback();
  public final static native void delete_GroupMemberChangedSignalCallback(long jarg1);
  public final static native long GroupMemberChangedSignalCallback_SWIGUpcast(long jarg1);
  public final static native void GroupMemberChangedSignalCallback_director_connect(GroupMemberChangedSignalCallback obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void GroupMemberChangedSignalCallback_change_ownership(GroupMemberChangedSignalCallback obj, long cptr, boolean take_or_release);
  /**
   * Takes both the raw pointer and the Java object, matching how the wrapper's
   * OnGroupMemberChanged forwards itself.
   */
  public final static native void GroupMemberChangedSignalCallback_OnGroupMemberChanged(long jarg1, GroupMemberChangedSignalCallback jarg1_);
  public final static native void delete_SignalCallbackBase(long jarg1);
  public final static native long new_SignalCallbackBase();
  public final static native void SignalCallbackBase_disconnect(long jarg1, SignalCallbackBase jarg1_);
  private final static native void swig_module_init();
  static {
    swig_module_init();
  }
  public static void SwigDirector_GroupMemberChangedSignalCallback_OnGroupMemberChanged(GroupMemberChangedSignalCallback self) {
    // Because self may be a subclass, this call lands in its override.
    self.OnGroupMemberChanged();
  }

}
