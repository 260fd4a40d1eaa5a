/*
 * create always returns null whatever the setting is, so a caller gets no Proxy to run.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;

/**
 * Makes the proxy for a comm setting. Without Android there is no terminal-side link to serve,
 * so the plain factory makes none.
 */
public class ProxyFactory {

    public Proxy create(CommSetting commSetting) {
        return null;
    }
}
