/*
 * Forwards msg.hostMessage to the host within msg.timeout and replies with P03. The reply says
 * "OK" or "SEND ERROR" depending on Proxy.isError applied to the send status. The P03 reply
 * carries no host payload.
 */
package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

/**
 * P02: send the message to the host, answer P03.
 */
public class CommandP02Handler extends CommandHandler {

    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return Proxy.CMD_P02_REQUEST_SEND.equals(cmd);
    }

    @Override
    public HandleResult handle(String packet, Proxy.RespondsMsg msg, ProxyPosConnection posConnection,
                               ProxyHostConnection hostConnection) {
        int ret = hostConnection.send(msg.hostMessage, msg.timeout);
        return answer(Proxy.CMD_P03_RESPONSE_SEND, !Proxy.isError(ret), "OK", "SEND ERROR", "");
    }
}
