/*
 * Tells the proxy what to do with msg after a handler has run: return it as the result (FINISH) or
 * send it to the terminal (SEND).
 */
package com.pax.poslink.proxy.commandHandler;

/**
 * What the proxy does next: FINISH returns msg as the result, SEND sends msg to the terminal.
 */
public class HandleResult {
    public static final int FINISH = 1;
    public static final int SEND = 2;

    public int action;
    public String msg;

    public HandleResult(int action, String msg) {
        this.action = action;
        this.msg = msg;
    }
}
