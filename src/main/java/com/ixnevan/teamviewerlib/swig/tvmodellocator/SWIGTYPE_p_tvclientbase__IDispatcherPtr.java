/*
 * Holds an opaque native dispatcher address with no ownership or cleanup; the boolean constructor
 * argument is ignored, and the no-argument form yields address 0.
 */
package com.ixnevan.teamviewerlib.swig.tvmodellocator;

public class SWIGTYPE_p_tvclientbase__IDispatcherPtr
{
  private transient long swigCPtr;
  
  public SWIGTYPE_p_tvclientbase__IDispatcherPtr(long cPtr, boolean futureUse)
  {
    swigCPtr = cPtr;
  }
  
  public SWIGTYPE_p_tvclientbase__IDispatcherPtr()
  {
    swigCPtr = 0L;
  }
  
  public static long getCPtr(SWIGTYPE_p_tvclientbase__IDispatcherPtr obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
}
