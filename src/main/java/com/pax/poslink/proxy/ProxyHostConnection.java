/*
 * The host side of a proxied transaction. The handlers call connect for P00, send for P02, recv
 * for P04 and disconnect for P06. connect and reconnect report through ProcessTransResult; the
 * other calls return int codes that are checked with Proxy.isError.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.ProcessTransResult;

import java.io.IOException;

/**
 * The link to the payment host that the POS opens on the terminal's behalf.
 */
public interface ProxyHostConnection {
    ProcessTransResult connect(String host, int port, int timeout) throws IOException;

    int disconnect();

    ProcessTransResult reconnect(int timeout) throws IOException;

    int recv(int bytes, int timeout, StringBuffer recvBuf);

    int resend(int timeout);

    int send(String sent, int timeout);

    boolean isNetworkAvailable();
}
