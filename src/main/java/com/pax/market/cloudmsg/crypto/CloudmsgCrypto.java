/*
 * Binds a native library, loaded once at class init, that decrypts a payload for an app id.
 */
package com.pax.market.cloudmsg.crypto;

/**
 * 负责算法层面的解密算法实现
 */
public class CloudmsgCrypto {

    static {
        System.loadLibrary("cloudmsg-crypto");
    }

    /**
     * 解密payload
     */
    public static native String decryptCloudmsg(String appId, String payload);
}
