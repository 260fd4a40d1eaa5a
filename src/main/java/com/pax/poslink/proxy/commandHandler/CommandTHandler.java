/*
 * Ends a proxied transaction when the terminal's own answer arrives. Any command starting with the
 * prefix matches, and the whole raw packet becomes the FINISH result.
 */
package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

/**
 * A payment answer (T..) from the terminal ends the proxy session: it is the result.
 */
public class CommandTHandler extends CommandHandler {
    /**
     * Set to "T" by the public constructor. The package-private constructor lets subclasses in
     * this package, such as CommandBHandler, use another prefix.
     */
    private final String prefix;

    public CommandTHandler() {
        this("T");
    }

    CommandTHandler(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        // Matches by prefix, so "T00" and "T02" both match. null never matches.
        return cmd != null && cmd.startsWith(prefix);
    }

    @Override
    public HandleResult handle(String packet, Proxy.RespondsMsg msg, ProxyPosConnection posConnection,
                               ProxyHostConnection hostConnection) {
        // The full packet, not the parsed msg, is returned as the result.
        return new HandleResult(HandleResult.FINISH, packet);
    }
}
