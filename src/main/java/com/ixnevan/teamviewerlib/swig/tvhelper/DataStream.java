/*
 * Wraps a native stream record by its pointer. The no-argument constructor allocates a record and
 * owns it, while the two-argument one adopts a pointer with the ownership it is given. The
 * accessors read and write StreamID, StreamType and RequiredFeatures through the JNI class, and
 * delete(), also run by the finalizer, frees an owned record once.
 */
package com.ixnevan.teamviewerlib.swig.tvhelper;

/**
 * Java proxy (SWIG) of the native core's stream description.
 */
public class DataStream {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public DataStream(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public DataStream() {
    this(MeetingCommand_ComplexSWIGJNI.new_DataStream(), true);
  }

  public static long getCPtr(DataStream obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Ownership is cleared before the native delete, so a second delete() or a later finalizer
        // never frees the same record twice.
        swigCMemOwn = false;
        MeetingCommand_ComplexSWIGJNI.delete_DataStream(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setStreamID(long value) {
    // The proxy goes along with its pointer; once delete() has run, the pointer sent is 0.
    MeetingCommand_ComplexSWIGJNI.DataStream_StreamID_set(swigCPtr, this, value);
  }

  public long getStreamID() {
    return MeetingCommand_ComplexSWIGJNI.DataStream_StreamID_get(swigCPtr, this);
  }

  public void setStreamType(int value) {
    MeetingCommand_ComplexSWIGJNI.DataStream_StreamType_set(swigCPtr, this, value);
  }

  public int getStreamType() {
    return MeetingCommand_ComplexSWIGJNI.DataStream_StreamType_get(swigCPtr, this);
  }

  public void setRequiredFeatures(long value) {
    MeetingCommand_ComplexSWIGJNI.DataStream_RequiredFeatures_set(swigCPtr, this, value);
  }

  public long getRequiredFeatures() {
    return MeetingCommand_ComplexSWIGJNI.DataStream_RequiredFeatures_get(swigCPtr, this);
  }
}
