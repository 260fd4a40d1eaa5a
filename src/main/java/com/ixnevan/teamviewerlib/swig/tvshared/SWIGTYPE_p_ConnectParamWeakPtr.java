package com.ixnevan.teamviewerlib.swig.tvshared;

/**
 * <p>Java wrapper class for SWIG wrapping class.</p>
 * <p>Not supposed to create explicitly, this object is passed to some other functions as a pointer.</p>
 */
public class SWIGTYPE_p_ConnectParamWeakPtr {
    /**
     * No ownership flag and no delete(): this wrapper never frees the native memory it points to.
     */
    private transient long swigCPtr;

    /**
     * <p>Constructor.</p>
     *
     * @param ptr  Wrapped native class pointer.
     * @param bOwn Never used, but 'swig' requires second parameter in constructor.
     */
    public SWIGTYPE_p_ConnectParamWeakPtr(long ptr, boolean bOwn) {
        swigCPtr = ptr;
    }

    /**
     * Creates an empty handle whose pointer is 0.
     */
    public SWIGTYPE_p_ConnectParamWeakPtr() {
        swigCPtr = 0;
    }

    public static long getCPtr(SWIGTYPE_p_ConnectParamWeakPtr obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }
}
