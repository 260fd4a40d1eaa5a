/*
 * Base for per-channel settings; it holds the timeout that every channel type shares.
 */
package com.pax.poscomm.config;

/**
 * The settings of one channel type (address, package, timeouts), held by a CommCfg.
 */
public abstract class ConnectCfg {
    /**
     * Default used until setTimeout is called.
     */
    private int timeout = 60000;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
