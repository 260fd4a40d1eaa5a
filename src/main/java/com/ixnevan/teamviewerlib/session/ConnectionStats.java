/*
 * Holds the latest protocol name and byte counters reported for one session.
 */
package com.ixnevan.teamviewerlib.session;

public class ConnectionStats {
   public String protocol = "";
   public long bytesSent = 0L;
   public long bytesReceived = 0L;
}
