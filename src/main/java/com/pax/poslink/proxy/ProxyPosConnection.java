/*
 * The terminal side of the proxy. The idle listener's P06 handler writes its P07 reply straight
 * through writeData.
 */
package com.pax.poslink.proxy;

/**
 * The link to the terminal over which the proxy messages (P00..P07) travel.
 */
public interface ProxyPosConnection {
    int open();

    void close();

    int exchange(String send, StringBuffer recvBuffer);

    int writeData(String wrBuf, int timeout);

    int recvData(StringBuffer rdBuf, int timeout);
}
