/*
 * Reuses CommandTHandler with the prefix "B", so any command starting with B ends the session with
 * the raw packet as the result.
 */
package com.pax.poslink.proxy.commandHandler;

/**
 * A batch answer (B..) from the terminal ends the proxy session: it is the result.
 */
public class CommandBHandler extends CommandTHandler {

    public CommandBHandler() {
        super("B");
    }
}
