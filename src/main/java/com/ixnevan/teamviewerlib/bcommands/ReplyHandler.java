/*
 * Same callbacks as CommandHandler, except that commands arrive as ParticipantCommand instances.
 */
package com.ixnevan.teamviewerlib.bcommands;

import com.ixnevan.teamviewerlib.network.ConnectionStatus;

public interface ReplyHandler {
    void handleCommand(ParticipantCommand command);

    void handleNetworkEvent(ConnectionStatus event);

    void onClosed();
}
