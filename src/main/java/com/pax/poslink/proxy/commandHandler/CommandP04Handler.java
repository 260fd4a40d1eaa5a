package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

/**
 * P04: receive from the host, answer P05 with what came.
 */
public class CommandP04Handler extends CommandHandler {
    /**
     * One buffer is shared by every call on this instance. Because it is emptied before each
     * receive, an earlier reply never leaks into the next P05.
     */
    private StringBuffer received = new StringBuffer();

    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return Proxy.CMD_P04_REQUEST_RECV.equals(cmd);
    }

    @Override
    public HandleResult handle(String packet, Proxy.RespondsMsg msg, ProxyPosConnection posConnection,
                               ProxyHostConnection hostConnection) {
        received.setLength(0);
        int ret = hostConnection.recv(msg.expectLen, msg.timeout, received);
        // The P05 reply carries whatever recv appended, even when the status is an error.
        return answer(Proxy.CMD_P05_RESPONSE_RECV, !Proxy.isError(ret), "OK", "RECV ERROR", received.toString());
    }

    public void clear() {
        received.setLength(0);
    }
}
