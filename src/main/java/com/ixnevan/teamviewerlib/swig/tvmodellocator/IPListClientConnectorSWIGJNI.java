/*
 * Native entry points for IP-list connectors: RemoteControl takes the connector's address and
 * wrapper, the connect parameters' address and wrapper, the view-only flag and an int password.
 */
package com.ixnevan.teamviewerlib.swig.tvmodellocator;

import com.ixnevan.teamviewerlib.swig.tvguibackend.ClientConnectParams;

public class IPListClientConnectorSWIGJNI
{
  public static final native void IPListClientConnector_RemoteControl(long paramLong1, IPListClientConnector paramIPListClientConnector, long paramLong2, ClientConnectParams paramClientConnectParams, boolean paramBoolean, int paramInt);
  
  public static final native void delete_IPListClientConnector(long paramLong);
}
