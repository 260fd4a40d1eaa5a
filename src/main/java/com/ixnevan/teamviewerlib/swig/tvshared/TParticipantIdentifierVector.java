/*
 * Wraps a native vector of ParticipantIdentifier objects through JNI calls in
 * ParticipantManagerSWIGJNI, keeping a native pointer and an ownership flag. The allocating
 * constructors create an owned native vector, while delete and finalize free it only when owned.
 * Elements cross the boundary as native addresses taken with ParticipantIdentifier.getCPtr.
 */
package com.ixnevan.teamviewerlib.swig.tvshared;

import com.ixnevan.teamviewerlib.swig.tvhelper.ParticipantIdentifier;

/**
 * <p>Java wrapper class for std::vector<ParticipantIdentifier>.</p>
 * <p>Helper class for accessing class ParticipantIdentifier.</p>
 */
public class TParticipantIdentifierVector {
    /**
     * Native vector address; 0 once deleted.
     */
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    /**
     * <p>Constructor.</p>
     *
     * @param ptr  Wrapped native class pointer.
     * @param bOwn Indicates, that Java takes ownership of the wrapped native class pointer.
     */
    public TParticipantIdentifierVector(long ptr, boolean bOwn) {
        this.swigCMemOwn = bOwn;
        this.swigCPtr = ptr;
    }

    public static long getCPtr(TParticipantIdentifierVector obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    /**
     * Frees only an owned vector; zeroing the pointer afterwards makes a repeated or concurrent
     * call, such as from the finalizer, do nothing.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                ParticipantManagerSWIGJNI.delete_TParticipantIdentifierVector(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    public TParticipantIdentifierVector() {
        this(ParticipantManagerSWIGJNI.new_TParticipantIdentifierVector__SWIG_0(), true);
    }

    /**
     * The requested size goes straight to the native constructor.
     */
    public TParticipantIdentifierVector(long init_size) {
        this(ParticipantManagerSWIGJNI.new_TParticipantIdentifierVector__SWIG_1(init_size), true);
    }

    /**
     * Sizes come back as long, while get and set take an int index.
     */
    public long size() {
        return ParticipantManagerSWIGJNI.TParticipantIdentifierVector_size(this.swigCPtr, this);
    }

    public long capacity() {
        return ParticipantManagerSWIGJNI.TParticipantIdentifierVector_capacity(this.swigCPtr, this);
    }

    public void reserve(long new_cap) {
        ParticipantManagerSWIGJNI.TParticipantIdentifierVector_reserve(this.swigCPtr, this, new_cap);
    }

    public boolean isEmpty() {
        return ParticipantManagerSWIGJNI.TParticipantIdentifierVector_isEmpty(this.swigCPtr, this);
    }

    public void clear() {
        ParticipantManagerSWIGJNI.TParticipantIdentifierVector_clear(this.swigCPtr, this);
    }

    /**
     * The element is passed by address, so a null argument reaches native code as 0.
     */
    public void add(ParticipantIdentifier x) {
        ParticipantManagerSWIGJNI.TParticipantIdentifierVector_add(this.swigCPtr, this, ParticipantIdentifier.getCPtr(x), x);
    }

    /**
     * The returned wrapper is built with ownership false, so deleting or finalizing it never frees
     * native memory.
     */
    public ParticipantIdentifier get(int i) {
        return new ParticipantIdentifier(ParticipantManagerSWIGJNI.TParticipantIdentifierVector_get(this.swigCPtr, this, i), false);
    }

    /**
     * Like add, the value is passed by native address together with its wrapper.
     */
    public void set(int i, ParticipantIdentifier val) {
        ParticipantManagerSWIGJNI.TParticipantIdentifierVector_set(this.swigCPtr, this, i, ParticipantIdentifier.getCPtr(val), val);
    }
}
