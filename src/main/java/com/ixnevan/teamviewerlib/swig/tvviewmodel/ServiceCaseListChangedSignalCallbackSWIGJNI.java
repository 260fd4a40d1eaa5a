/*
 * Lists the native functions behind the list-changed callback wrapper and the static method
 * through which native code reaches Java. Loading the class runs swig_module_init once in the
 * static initializer, before any of these natives is called.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class ServiceCaseListChangedSignalCallbackSWIGJNI {

    public final static native void SignalCallbackBase_disconnect(long jarg1, SignalCallbackBase jarg1_);

    public final static native long new_SignalCallbackBase();

    public final static native void delete_SignalCallbackBase(long jarg1);

    public final static native void delete_ServiceCaseListChangedSignalCallback(long jarg1);

    private final static native void swig_module_init();


    public final static native void ServiceCaseListChangedSignalCallback_OnServiceCaseListChanged(
            long jarg1, ServiceCaseListChangedSignalCallback jarg1_);

    public final static native long new_ServiceCaseListChangedSignalCallback();

    public final static native void ServiceCaseListChangedSignalCallback_director_connect(
            ServiceCaseListChangedSignalCallback obj, long cptr, boolean mem_own, boolean weak_global);

    public final static native void ServiceCaseListChangedSignalCallback_change_ownership(
            ServiceCaseListChangedSignalCallback obj, long cptr, boolean take_or_release);

    /**
     * Returns the pointer converted to the base callback type, which the wrapper constructor hands
     * to SignalCallbackBase.
     */
    public final static native long ServiceCaseListChangedSignalCallback_SWIGUpcast(long jarg1);


    static {
        swig_module_init();
    }

    /**
     * Native code calls this with the Java object, and the virtual dispatch runs a subclass's
     * OnServiceCaseListChanged when it is overridden.
     */
    public static void SwigDirector_ServiceCaseListChangedSignalCallback_OnServiceCaseListChanged(
            ServiceCaseListChangedSignalCallback jself) {
        jself.OnServiceCaseListChanged();
    }
}
