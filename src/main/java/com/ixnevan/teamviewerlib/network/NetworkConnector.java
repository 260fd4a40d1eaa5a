/*
 * Static facade that forwards connection-parameter creation, the log level, command sending and
 * connection aborts to NativeNetwork unchanged. The three overloads choose different native entry
 * points by their argument lists: account, id and name; account and id only; or the full set with
 * control and partner ids.
 */
package com.ixnevan.teamviewerlib.network;

import com.ixnevan.teamviewerlib.bcommands.BCommand;

public final class NetworkConnector {

    public static ConnectionParam createConnectionParam(String accountUID, int id, String name)
    {
        return NativeNetwork.createConnectionParam(accountUID, id, name);
    }

    public static ConnectionParam createConnectionParam(String accountUID, int id)
    {
        return NativeNetwork.createConnectionParamSimple(accountUID, id);
    }

    /**
     * All arguments, including the forCommunicator byte array, are passed to the native call as
     * they are.
     */
    public static ConnectionParam createConnectionParam( String name,
                                                             long controlId,
                                                             long partnerId,
                                                             int password,
                                                             String hashMeeting,
                                                             int uiIndex,
                                                             byte[] forCommunicator)
    {
        return NativeNetwork.createConnectionParamFull(name, controlId, partnerId, password, hashMeeting, uiIndex, forCommunicator);
    }

    public static void setLevel(int level) {
        NativeNetwork.setLevel(level);
    }

    /**
     * Unlike CommandHandler.send, this does not release the command afterwards.
     */
    public static void sendCommand(BCommand command) { NativeNetwork.sendCommand(command);}

    public static void abortConnection(int id) { NativeNetwork.abortConnection(id); }
}
