package com.ixnevan.teamviewerlib.network;

import com.ixnevan.teamviewerlib.bcommands.BCommand;

/**
 * Stand-in for the native core's network layer, because that core and the remote-support servers
 * it talks to are a host that is not built here. Nothing connects: the keep-alive never comes up,
 * no connection parameters are created and no command is sent.
 */
final class NativeNetwork {
    private NativeNetwork() {
    }

    static void init() {
    }

    static void start() {
    }

    static void stop() {
    }

    static void startKeepAlive() {
    }

    static void stopKeepAlive() {
    }

    static void setLevel(int level) {
    }

    static ConnectionParam createConnectionParam(String accountUID, int id, String name) {
        return null;
    }

    static ConnectionParam createConnectionParamSimple(String accountUID, int id) {
        return null;
    }

    static ConnectionParam createConnectionParamFull(String name, long controlId, long partnerId, int password,
                                                     String hashMeeting, int uiIndex, byte[] forCommunicator) {
        return null;
    }

    static boolean sendCommand(BCommand command) {
        return false;
    }

    static void abortConnection(int id) {
    }
}
