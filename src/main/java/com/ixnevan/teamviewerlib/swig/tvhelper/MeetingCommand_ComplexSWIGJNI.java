/*
 * Static native entry points for a native DataStream record; new_DataStream returns its address as
 * a long, delete_DataStream frees that address, and get/set pairs access its stream ID, stream
 * type and required-features fields.
 */
package com.ixnevan.teamviewerlib.swig.tvhelper;

public class MeetingCommand_ComplexSWIGJNI {
  public final static native long new_DataStream();
  public final static native void delete_DataStream(long jarg1);
  public final static native void DataStream_StreamID_set(long jarg1, DataStream jarg1_, long jarg2);
  public final static native long DataStream_StreamID_get(long jarg1, DataStream jarg1_);
  /**
   * Returns the native value that marks a stream ID as unknown.
   */
  public final static native long StreamID_UNKNOWN_get();
  public final static native void DataStream_StreamType_set(long jarg1, DataStream jarg1_, int jarg2);
  public final static native int DataStream_StreamType_get(long jarg1, DataStream jarg1_);
  public final static native void DataStream_RequiredFeatures_set(long jarg1, DataStream jarg1_, long jarg2);
  public final static native long DataStream_RequiredFeatures_get(long jarg1, DataStream jarg1_);
}
