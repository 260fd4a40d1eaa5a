package com.ixnevan.teamviewerlib.swig.tvmodellocator;

/**
 * Stand-in for the native core's client connector proxy, because that core (and the servers it
 * connects to) is not built here. No connection is made, so the parameters of the last connect
 * report no result.
 */
public class ClientConnectorAndroid {
  /** Parameters of the last connect attempt, as the native core reports them. */
  public static class ConnectionParam {
    public String result;
    public int firstValue;
    public int secondValue;
    public String partnerName = "";
    public String partnerAccount = "";
    public int timeout;
    public int connectionPort;
    public int connectionFlags;
    public int connectionMode;
    public int connectionOptions;
    public boolean hasRelay;
    public int remoteId;
    public String host = "";
  }

  public ClientConnectorAndroid(long cPtr, boolean cMemoryOwn) {
  }

  public ConnectionParam GetConnectionParams() {
    return new ConnectionParam();
  }
}
