/*
 * Declares the JNI entry points that the callback wrapper uses, plus a static hook that native
 * code calls into. The static initializer runs swig_module_init once, when the class loads and
 * before any of these natives can run.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class ServiceCaseChangedSignalCallbackSWIGJNI {

    public final static native void SignalCallbackBase_disconnect(long jarg1, SignalCallbackBase jarg1_);

    public final static native long new_SignalCallbackBase();

    public final static native void delete_SignalCallbackBase(long jarg1);

    public final static native void delete_ServiceCaseChangedSignalCallback(long jarg1);

    private final static native void swig_module_init();

    public final static native void ServiceCaseChangedSignalCallback_OnServiceCaseChanged(long jarg1, ServiceCaseChangedSignalCallback jarg1_);

    public final static native long new_ServiceCaseChangedSignalCallback();

    public final static native void ServiceCaseChangedSignalCallback_director_connect(ServiceCaseChangedSignalCallback obj, long cptr, boolean mem_own, boolean weak_global);

    public final static native void ServiceCaseChangedSignalCallback_change_ownership(ServiceCaseChangedSignalCallback obj, long cptr, boolean take_or_release);

    /**
     * Converts a callback pointer to the base type's pointer for the SignalCallbackBase
     * constructor.
     */
    public final static native long ServiceCaseChangedSignalCallback_SWIGUpcast(long jarg1);

    static {
        swig_module_init();
    }

    /**
     * Native code passes the Java wrapper here, and the virtual call runs a subclass override of
     * OnServiceCaseChanged if there is one.
     */
    public static void SwigDirector_ServiceCaseChangedSignalCallback_OnServiceCaseChanged(ServiceCaseChangedSignalCallback jself) {
        jself.OnServiceCaseChanged();
    }
}
