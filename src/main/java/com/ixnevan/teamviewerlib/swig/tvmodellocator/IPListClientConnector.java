/*
 * Wraps a native IP-list client connector whose address and ownership flag decide whether delete
 * frees it; RemoteControl forwards its arguments to the native side together with both objects'
 * addresses.
 */
package com.ixnevan.teamviewerlib.swig.tvmodellocator;

import com.ixnevan.teamviewerlib.swig.tvguibackend.ClientConnectParams;

public class IPListClientConnector
{
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;
  
  public IPListClientConnector(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(IPListClientConnector obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
  
  @Override
  protected void finalize()
  {
    delete();
  }
  
  public synchronized void delete()
  {
    if (swigCPtr != 0L) {
      if (swigCMemOwn)
      {
        swigCMemOwn = false;
        IPListClientConnectorSWIGJNI.delete_IPListClientConnector(swigCPtr);
      }
      swigCPtr = 0L;
    }
  }
  
  public void RemoteControl(ClientConnectParams connectParams, boolean bViewOnly, int password)
  {
    // If delete has already run, swigCPtr is 0, and that zero address is what the native call
    // receives.
    IPListClientConnectorSWIGJNI.IPListClientConnector_RemoteControl(swigCPtr, this, ClientConnectParams.getCPtr(connectParams), connectParams, bViewOnly, password);
  }
}
