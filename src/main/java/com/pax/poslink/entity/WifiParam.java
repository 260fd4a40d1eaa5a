/*
 * Adds a prefix length and a reconnect flag to the inherited LAN settings.
 */
package com.pax.poslink.entity;

public class WifiParam extends LanParam {
    private int networkPrefixLength;
    private boolean reconnect;

    public int getNetworkPrefixLength() {
        return networkPrefixLength;
    }

    public boolean isReconnect() {
        return reconnect;
    }

    public void setNetworkPrefixLength(int networkPrefixLength) {
        this.networkPrefixLength = networkPrefixLength;
    }

    public void setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
    }
}
