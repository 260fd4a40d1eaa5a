/*
 * Wraps a native vector of long values through JNI calls in ParticipantManagerSWIGJNI, holding a
 * pointer and an ownership flag. Values pass by copy as Java longs, and delete or finalize frees
 * the vector only when this wrapper owns it.
 */
package com.ixnevan.teamviewerlib.swig.tvshared;

/**
 * <p>Java wrapper class for std::vector<long>.</p>
 * <p>Helper class for accessing list of long numbers - vector.</p>
 */
public class VectorLong {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    /**
     * <p>Constructor.</p>
     *
     * @param ptr  Wrapped native class pointer.
     * @param bOwn Indicates, that Java takes ownership of the wrapped native class pointer.
     */
    public VectorLong(long ptr, boolean bOwn) {
        swigCMemOwn = bOwn;
        swigCPtr = ptr;
    }

    public static long getCPtr(VectorLong obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    /**
     * The ownership flag is cleared before the native free and the pointer is zeroed after, so a
     * second call, whether explicit or from finalize, does nothing.
     */
    public synchronized void delete() {
        if (swigCPtr != 0) {
            if (swigCMemOwn) {
                swigCMemOwn = false;
                ParticipantManagerSWIGJNI.delete_VectorLong(swigCPtr);
            }
            swigCPtr = 0;
        }
    }

    public VectorLong() {
        this(ParticipantManagerSWIGJNI.new_VectorLong__SWIG_0(), true);
    }

    /**
     * Both allocating constructors pass true, making this wrapper the owner.
     */
    public VectorLong(long init_size) {
        this(ParticipantManagerSWIGJNI.new_VectorLong__SWIG_1(init_size), true);
    }

    public long size() {
        return ParticipantManagerSWIGJNI.VectorLong_size(swigCPtr, this);
    }

    public long capacity() {
        return ParticipantManagerSWIGJNI.VectorLong_capacity(swigCPtr, this);
    }

    public void reserve(long new_cap) {
        ParticipantManagerSWIGJNI.VectorLong_reserve(swigCPtr, this, new_cap);
    }

    public boolean isEmpty() {
        return ParticipantManagerSWIGJNI.VectorLong_isEmpty(swigCPtr, this);
    }

    public void clear() {
        ParticipantManagerSWIGJNI.VectorLong_clear(swigCPtr, this);
    }

    public void add(long x) {
        ParticipantManagerSWIGJNI.VectorLong_add(swigCPtr, this, x);
    }

    /**
     * Indexes are int while size and capacity are long.
     */
    public long get(int i) {
        return ParticipantManagerSWIGJNI.VectorLong_get(swigCPtr, this, i);
    }

    public void set(int i, long val) {
        ParticipantManagerSWIGJNI.VectorLong_set(swigCPtr, this, i, val);
    }

}
