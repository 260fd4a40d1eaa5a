/*
 * Closes the host link and always answers P07 with "OK". The value returned by disconnect is not
 * checked, so the error text "" is never used.
 */
package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

/**
 * P06: close the host link, answer P07; the terminal then sends the transaction's answer.
 */
public class CommandP06Handler extends CommandHandler {

    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return Proxy.CMD_P06_REQUEST_DISCONECT.equals(cmd);
    }

    @Override
    public HandleResult handle(String packet, Proxy.RespondsMsg msg, ProxyPosConnection posConnection,
                               ProxyHostConnection hostConnection) {
        hostConnection.disconnect();
        return answer(Proxy.CMD_P07_RESPONSE_DISCONECT, true, "OK", "", "");
    }
}
