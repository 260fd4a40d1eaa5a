/*
 * Wraps a native access-control record behind JNI, with every getter, setter and operation
 * forwarding the stored native pointer to a static method in ParticipantManagerSWIGJNI. The
 * instance holds only that pointer and an ownership flag, and both decide what delete frees. The
 * no-argument and int constructors allocate a fresh native object that Java owns, while the (long,
 * boolean) constructor adopts an existing pointer. The nested classes hold plain int constants
 * with a trailing count value.
 */
package com.ixnevan.teamviewerlib.swig.tvshared;

/**
 * <p>Java wrapper class for RCAccessControl native class.</p>
 */
public class RCAccessControl {
    /**
     * Address of the wrapped native object; 0 means there is none, which is also the state after
     * delete.
     */
    private transient long swigCPtr;
    /**
     * When true, this wrapper is responsible for freeing the native object, and delete frees it
     * only in that case.
     */
    protected transient boolean swigCMemOwn;

    /**
     * <p>Constructor.</p>
     *
     * @param ptr  Wrapped native class pointer.
     * @param bOwn Indicates, that Java takes ownership of the wrapped native class pointer.
     */
    public RCAccessControl(long ptr, boolean bOwn) {
        swigCMemOwn = bOwn;
        swigCPtr = ptr;
    }

    /**
     * Gives the raw address without touching ownership; a null wrapper yields 0, so IsEqualTo or
     * CombineWith called with null hands 0 to native code.
     */
    public static long getCPtr(RCAccessControl obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }

    /**
     * Runs delete when the garbage collector reclaims the wrapper, so an owned native object is
     * freed even without an explicit call, at a time the collector chooses.
     */
    @Override
    protected void finalize() {
        delete();
    }

    /**
     * Synchronized so an explicit call and the finalizer cannot both free the same pointer;
     * clearing the flag and zeroing the pointer make every later call a no-op.
     */
    public synchronized void delete() {
        if (swigCPtr != 0) {
            // A non-owned pointer is only forgotten here, never freed, because something else
            // manages that native object.
            if (swigCMemOwn) {
                swigCMemOwn = false;
                ParticipantManagerSWIGJNI.delete_RCAccessControl(swigCPtr);
            }
            swigCPtr = 0;
        }
    }

    /**
     * Both allocating constructors pass true, so the new native object belongs to this wrapper
     * until delete or finalization.
     */
    public RCAccessControl(int whatType) {
        this(ParticipantManagerSWIGJNI.new_RCAccessControl__SWIG_0(whatType), true);
    }

    public RCAccessControl() {
        this(ParticipantManagerSWIGJNI.new_RCAccessControl__SWIG_1(), true);
    }

    /**
     * Each accessor passes the Java object together with its pointer, which keeps the wrapper
     * reachable during the native call so finalization cannot free the object mid-call.
     */
    public int getType() {
        return ParticipantManagerSWIGJNI.RCAccessControl_getType(swigCPtr, this);
    }

    public void setType(int nType) {
        ParticipantManagerSWIGJNI.RCAccessControl_setType(swigCPtr, this, nType);
    }

    /**
     * Unlike the named getters, this one selects the field by an index that native code
     * interprets.
     */
    public int getAccess(int nIndex) {
        return ParticipantManagerSWIGJNI.RCAccessControl_getAccess(swigCPtr, this, nIndex);
    }

    public void setAccess(int nIndex, int nValue) {
        ParticipantManagerSWIGJNI.RCAccessControl_setAccess(swigCPtr, this, nIndex, nValue);
    }

    public int getFileTransferAccess() {
        return ParticipantManagerSWIGJNI.RCAccessControl_getFileTransferAccess(swigCPtr, this);
    }

    public void setFileTransferAccess(int nValue) {
        ParticipantManagerSWIGJNI.RCAccessControl_setFileTransferAccess(swigCPtr, this, nValue);
    }

    public int getRemoteControlAccess() {
        return ParticipantManagerSWIGJNI.RCAccessControl_getRemoteControlAccess(swigCPtr, this);
    }

    public void setRemoteControlAccess(int nValue) {
        ParticipantManagerSWIGJNI.RCAccessControl_setRemoteControlAccess(swigCPtr, this, nValue);
    }

    public int getDisableRemoteInput() {
        return ParticipantManagerSWIGJNI.RCAccessControl_getDisableRemoteInput(swigCPtr, this);
    }

    public void setDisableRemoteInput(int nValue) {
        ParticipantManagerSWIGJNI.RCAccessControl_setDisableRemoteInput(swigCPtr, this, nValue);
    }

    public boolean isDisableRemoteInputAtStart() {
        return ParticipantManagerSWIGJNI.RCAccessControl_isDisableRemoteInputAtStart(swigCPtr, this);
    }

    public void setDisableRemoteInputAtStart(boolean bValue) {
        ParticipantManagerSWIGJNI.RCAccessControl_setDisableRemoteInputAtStart(swigCPtr, this, bValue);
    }

    public int getChangeSides() {
        return ParticipantManagerSWIGJNI.RCAccessControl_getChangeSides(swigCPtr, this);
    }

    public void setChangeSides(int nValue) {
        ParticipantManagerSWIGJNI.RCAccessControl_setChangeSides(swigCPtr, this, nValue);
    }

    public int getControlRemoteTV() {
        return ParticipantManagerSWIGJNI.RCAccessControl_getControlRemoteTV(swigCPtr, this);
    }

    public void setControlRemoteTV(int nValue) {
        ParticipantManagerSWIGJNI.RCAccessControl_setControlRemoteTV(swigCPtr, this, nValue);
    }

    public int getAllowVPN() {
        return ParticipantManagerSWIGJNI.RCAccessControl_getAllowVPN(swigCPtr, this);
    }

    public void setAllowVPN(int nValue) {
        ParticipantManagerSWIGJNI.RCAccessControl_setAllowVPN(swigCPtr, this, nValue);
    }

    public int getAllowPartnerViewDesktop() {
        return ParticipantManagerSWIGJNI.RCAccessControl_getAllowPartnerViewDesktop(swigCPtr, this);
    }

    public void setAllowPartnerViewDesktop(int nValue) {
        ParticipantManagerSWIGJNI.RCAccessControl_setAllowPartnerViewDesktop(swigCPtr, this, nValue);
    }

    public int getShareMyFiles() {
        return ParticipantManagerSWIGJNI.RCAccessControl_getShareMyFiles(swigCPtr, this);
    }

    public void setShareMyFiles(int nValue) {
        ParticipantManagerSWIGJNI.RCAccessControl_setShareMyFiles(swigCPtr, this, nValue);
    }

    public int getShareFilesWithMe() {
        return ParticipantManagerSWIGJNI.RCAccessControl_getShareFilesWithMe(swigCPtr, this);
    }

    public void setShareFilesWithMe(int nValue) {
        ParticipantManagerSWIGJNI.RCAccessControl_setShareFilesWithMe(swigCPtr, this, nValue);
    }

    public int getPrintOnRemotePrinters() {
        return ParticipantManagerSWIGJNI.RCAccessControl_getPrintOnRemotePrinters(swigCPtr, this);
    }

    public void setPrintOnRemotePrinters(int nValue) {
        ParticipantManagerSWIGJNI.RCAccessControl_setPrintOnRemotePrinters(swigCPtr, this, nValue);
    }

    public int getPrintOnMyPrinters() {
        return ParticipantManagerSWIGJNI.RCAccessControl_getPrintOnMyPrinters(swigCPtr, this);
    }

    public void setPrintOnMyPrinters(int nValue) {
        ParticipantManagerSWIGJNI.RCAccessControl_setPrintOnMyPrinters(swigCPtr, this, nValue);
    }

    /**
     * The argument's address is taken through getCPtr, so a null grant reaches native code as a 0
     * pointer.
     */
    public boolean IsEqualTo(RCAccessControl grant) {
        return ParticipantManagerSWIGJNI.RCAccessControl_IsEqualTo(swigCPtr, this, RCAccessControl.getCPtr(grant), grant);
    }

    /**
     * The native result is adopted with ownership true, so each call yields a separate native
     * object that the returned wrapper frees on delete or finalization.
     */
    public RCAccessControl CombineWith(RCAccessControl grant) {
        return new RCAccessControl(ParticipantManagerSWIGJNI.RCAccessControl_CombineWith(swigCPtr, this, RCAccessControl.getCPtr(grant), grant), true);
    }

    /**
     * Runs a native operation on this object's own pointer and returns nothing to Java.
     */
    public void CheckIfStandard() {
        ParticipantManagerSWIGJNI.RCAccessControl_CheckIfStandard(swigCPtr, this);
    }

    /**
     * Values run from 0 to 10 without gaps; SizeOfType, 11, equals their count and works as an
     * exclusive upper bound.
     */
    public static final class Type {
        public final static int Type_FullAccess = 0;
        public final static int Type_ConfirmAll = 1;
        public final static int Type_ViewAndShow = 2;
        public final static int Type_Custom = 3;
        public final static int Type_Presentation = 4;
        public final static int Type_FileTransferFullAccess = 5;
        public final static int Type_FileTransferConfirmAll = 6;
        public final static int Type_VPNFullAccess = 7;
        public final static int Type_VPNConfirmAll = 8;
        public final static int Type_Undefined = 9;
        public final static int Type_DenyAccess = 10;

        public final static int SizeOfType = 11;
    }


    /**
     * Values 0 through 12 are contiguous and SizeOfWhatAccess, 13, is their count, so a loop from
     * 0 to below 13 covers them all and leaves out UnknownAccess at -1.
     */
    public static final class WhatAccess {
        public final static int UnknownAccess = -1;
        public final static int FileTransferAccess = 0;
        public final static int RemoteControlAccess = 1;
        public final static int DisableRemoteInput = 2;
        public final static int ChangeSides = 3;
        public final static int ControlRemoteTV = 4;
        public final static int AllowVPN = 5;
        public final static int AllowPartnerViewDesktop = 6;
        public final static int AllowPresenterHandOver = 7;
        public final static int ShareMyFiles = 8;
        public final static int ShareFilesWithMe = 9;
        public final static int ChangeDirAskNetworkOnly = 10;
        public final static int PrintOnRemotePrinter = 11;
        public final static int PrintOnMyPrinter = 12;

        public final static int SizeOfWhatAccess = 13;
    }


    /**
     * Three contiguous values 0, 1 and 2, with SizeOfAccess, 3, as the count.
     */
    public static final class Access {
        public final static int Allowed = 0;
        public final static int AfterConfirmation = 1;
        public final static int Denied = 2;

        public final static int SizeOfAccess = 3;
    }

}
