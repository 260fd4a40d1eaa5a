/*
 * Wraps a native service-case-list-changed callback, storing the native pointer while the base
 * class holds its own pointer and ownership flag. Building it with no arguments creates a native
 * object that this wrapper owns and connects as a SWIG director, so native signals call
 * OnServiceCaseListChanged, including an override. delete releases the native object at most once,
 * and swigReleaseOwnership or swigTakeOwnership choose whether delete frees it.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class ServiceCaseListChangedSignalCallback extends SignalCallbackBase {

    // == Member Variables ==

    private transient long swigCPtr;


    // == Constructor ==

    public ServiceCaseListChangedSignalCallback(long cPtr, boolean own) {
        // The upcast pointer is passed to the base class, and the original pointer is kept here
        // for this type's native calls.
        super(ServiceCaseListChangedSignalCallbackSWIGJNI.ServiceCaseListChangedSignalCallback_SWIGUpcast(cPtr), own);
        swigCPtr = cPtr;
    }

    public static long getCPtr(ServiceCaseListChangedSignalCallback obj) {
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
            // Only an owning wrapper frees the native object, and zeroing the pointer makes a
            // later call, such as from finalize, do nothing.
            if (swigCMemOwn) {
                swigCMemOwn = false;
                ServiceCaseListChangedSignalCallbackSWIGJNI.delete_ServiceCaseListChangedSignalCallback(swigCPtr);
            }
            swigCPtr = 0;
        }
        super.delete();
    }


    // == SWIG Stuff ==

    protected void swigDirectorDisconnect() {
        // Clearing ownership before delete makes delete only drop the pointer, without freeing the
        // native object.
        swigCMemOwn = false;
        delete();
    }


    public void swigReleaseOwnership() {
        swigCMemOwn = false;
        ServiceCaseListChangedSignalCallbackSWIGJNI.ServiceCaseListChangedSignalCallback_change_ownership(this, swigCPtr, false);
    }


    public void swigTakeOwnership() {
        swigCMemOwn = true;
        ServiceCaseListChangedSignalCallbackSWIGJNI.ServiceCaseListChangedSignalCallback_change_ownership(this, swigCPtr, true);
    }


    public void OnServiceCaseListChanged() {
        ServiceCaseListChangedSignalCallbackSWIGJNI.ServiceCaseListChangedSignalCallback_OnServiceCaseListChanged(swigCPtr, this);
    }

    public ServiceCaseListChangedSignalCallback() {
        // The native object must exist before director_connect can link it to this object.
        this(ServiceCaseListChangedSignalCallbackSWIGJNI.new_ServiceCaseListChangedSignalCallback(), true);
        ServiceCaseListChangedSignalCallbackSWIGJNI.ServiceCaseListChangedSignalCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
    }

}
