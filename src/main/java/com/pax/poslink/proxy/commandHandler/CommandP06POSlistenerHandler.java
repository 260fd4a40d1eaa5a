/*
 * The idle listener's P06 handling. It builds the normal P07 reply, writes it to the terminal
 * itself with a 500 timeout, and then ends the session. The caller gets the fixed success value
 * because no transaction answer will follow. The result of writeData is not checked.
 */
package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

/**
 * P06 for the idle listener: no transaction answer follows, so the session ends with P07.
 */
public class CommandP06POSlistenerHandler extends CommandP06Handler {

    @Override
    public HandleResult handle(String packet, Proxy.RespondsMsg msg, ProxyPosConnection posConnection,
                               ProxyHostConnection hostConnection) {
        HandleResult result = super.handle(packet, msg, posConnection, hostConnection);
        posConnection.writeData(result.msg, 500);
        return new HandleResult(HandleResult.FINISH, Proxy.PROCESS_POS_MESSAGE_SUCCESS);
    }
}
