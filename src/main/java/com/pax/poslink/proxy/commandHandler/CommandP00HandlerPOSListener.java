package com.pax.poslink.proxy.commandHandler;

/**
 * P00 received by the idle listener (no transaction of the POS running): handled the same way.
 */
public class CommandP00HandlerPOSListener extends CommandP00Handler {
}
