/*
 * Wraps a native service-case-changed callback so Java code can hold it, storing the native
 * pointer next to the base class's pointer and ownership flag. The no-argument constructor creates
 * and owns a new native object and registers this object as its SWIG director, so native signals
 * reach OnServiceCaseChanged, including subclass overrides. delete frees the native object at most
 * once, and the ownership methods decide whether it frees it at all.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class ServiceCaseChangedSignalCallback extends SignalCallbackBase {

    // == Member Variables ==

    private transient long swigCPtr;


    // == Constructor ==

    public ServiceCaseChangedSignalCallback(long cPtr, boolean own) {
        // The base class gets the pointer converted to its own native type, while this class keeps
        // the original one.
        super(ServiceCaseChangedSignalCallbackSWIGJNI.ServiceCaseChangedSignalCallback_SWIGUpcast(cPtr), own);
        swigCPtr = cPtr;
    }

    public static long getCPtr(ServiceCaseChangedSignalCallback obj) {
        // A null wrapper maps to pointer 0.
        return (obj == null) ? 0 : obj.swigCPtr;
    }


    // == Finalize ==

    @Override
    protected void finalize() {
        delete();
    }


    @Override
    public synchronized void delete() {
        if (swigCPtr != 0) {
            // The flag is cleared before the native free and the pointer is zeroed after it, so a
            // second delete, such as the one from finalize, does nothing.
            if (swigCMemOwn) {
                swigCMemOwn = false;
                ServiceCaseChangedSignalCallbackSWIGJNI.delete_ServiceCaseChangedSignalCallback(swigCPtr);
            }
            swigCPtr = 0;
        }
        super.delete();
    }


    // == SWIG Stuff ==

    protected void swigDirectorDisconnect() {
        // Ownership is dropped first, so delete only detaches this wrapper and leaves the native
        // object alive.
        swigCMemOwn = false;
        delete();
    }


    public void swigReleaseOwnership() {
        swigCMemOwn = false;
        ServiceCaseChangedSignalCallbackSWIGJNI.ServiceCaseChangedSignalCallback_change_ownership(this, swigCPtr, false);
    }


    public void swigTakeOwnership() {
        swigCMemOwn = true;
        ServiceCaseChangedSignalCallbackSWIGJNI.ServiceCaseChangedSignalCallback_change_ownership(this, swigCPtr, true);
    }


    public void OnServiceCaseChanged() {
        ServiceCaseChangedSignalCallbackSWIGJNI.ServiceCaseChangedSignalCallback_OnServiceCaseChanged(swigCPtr, this);
    }


    public ServiceCaseChangedSignalCallback() {
        this(ServiceCaseChangedSignalCallbackSWIGJNI.new_ServiceCaseChangedSignalCallback(), true);
        // Runs after the native object exists, passing true for weak_global.
        ServiceCaseChangedSignalCallbackSWIGJNI.ServiceCaseChangedSignalCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
    }

}
