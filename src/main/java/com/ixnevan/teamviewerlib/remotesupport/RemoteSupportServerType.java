/*
 * Assigns each remote-support server type a fixed code from 0 to 7. The constructor narrows the
 * int to a byte, and getCode returns that byte.
 */
package com.ixnevan.teamviewerlib.remotesupport;

public enum RemoteSupportServerType {
    RSServerType_Unknown(0),
    RSServerType_RemoteSupport(1),
    RSServerType_MobileSDK(2),
    RSServerType_Full(3),
    RSServerType_QuickSupport(4),
    RSServerType_Host(5),
    RSServerType_Legacy(6),
    RSServerType_MobileHost(7);

    private final byte code;

    RemoteSupportServerType(int code) {
        // Every code here is between 0 and 7, so the byte cast keeps the value unchanged.
        this.code = (byte) code;
    }

    public final byte getCode() {
        return code;
    }
}
