/*
 * Base type for the proxy's handlers. Each subclass claims its commands through
 * shouldHandleTheCommand and turns one packet into a HandleResult.
 */
package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

/**
 * Handles one kind of message that the terminal sends during a proxied transaction.
 */
public abstract class CommandHandler {

    public abstract boolean shouldHandleTheCommand(String cmd);

    public abstract HandleResult handle(String packet, Proxy.RespondsMsg msg, ProxyPosConnection posConnection,
                                        ProxyHostConnection hostConnection);

    /**
     * Packs a SEND reply. On success it carries code "000000" and okText; on failure it carries
     * "100001" and errorText. hostMessage travels as the payload in both cases.
     */
    static HandleResult answer(String cmd, boolean ok, String okText, String errorText, String hostMessage) {
        return new HandleResult(HandleResult.SEND, Proxy.packRequest(cmd, ok ? "000000" : "100001",
                ok ? okText : errorText, hostMessage));
    }
}
