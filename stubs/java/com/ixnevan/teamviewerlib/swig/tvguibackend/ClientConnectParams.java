package com.ixnevan.teamviewerlib.swig.tvguibackend;

/**
 * Stand-in for the native core's connect parameter proxy, because that core is not built here.
 * Keeps the values in Java; there is no native object, so its pointer is 0.
 */
public class ClientConnectParams {
  private int connectionMode;
  private String destination;
  private int partnerSessionID;
  private String instantSupportSessionId;
  private int instantSupportFlags;

  public static long getCPtr(ClientConnectParams obj) {
    return 0L;
  }

  public void setConnectionMode(int value) {
    connectionMode = value;
  }

  public void setDestination(String value) {
    destination = value;
  }

  public void setPartnerSessionID(int value) {
    partnerSessionID = value;
  }

  public void setInstantSupportSessionId(String value) {
    instantSupportSessionId = value;
  }

  public void setInstantSupportFlags(int value) {
    instantSupportFlags = value;
  }
}
