/*
 * Handles P00 by opening the host link to msg.url and msg.urlPort within msg.timeout, then replies
 * with P01.
 */
package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

/**
 * P00: connect to the host named in the message, answer P01.
 */
public class CommandP00Handler extends CommandHandler {

    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return Proxy.CMD_P00_REQUEST_CONNECT.equals(cmd);
    }

    /**
     * Does exactly what handle does. It is kept as a separate public entry point for the first P00
     * of a session.
     */
    public HandleResult handleFirstP00(String packet, Proxy.RespondsMsg msg, ProxyPosConnection posConnection,
                                       ProxyHostConnection hostConnection) {
        return handle(packet, msg, posConnection, hostConnection);
    }

    @Override
    public HandleResult handle(String packet, Proxy.RespondsMsg msg, ProxyPosConnection posConnection,
                               ProxyHostConnection hostConnection) {
        boolean ok;
        try {
            ProcessTransResult result = hostConnection.connect(msg.url, msg.urlPort, msg.timeout);
            // Success needs a non-null result whose Code is OK. A null result, any other code or
            // an IOException all give the P01 error reply, with Proxy.HOST_CONNECT_ERROR as its
            // text.
            ok = result != null && result.Code == ProcessTransResult.ProcessTransResultCode.OK;
        } catch (java.io.IOException e) {
            ok = false;
        }
        return answer(Proxy.CMD_P01_RESPONSE_CONNECT, ok, "OK", Proxy.HOST_CONNECT_ERROR, "");
    }
}
