/*
 * Callbacks for incoming commands, connection status changes and the closing of the channel.
 */
package com.ixnevan.teamviewerlib.bcommands;

import com.ixnevan.teamviewerlib.network.ConnectionStatus;

public interface CommandHandler {
    void handleCommand(Command command);

    void handleNetworkEvent(ConnectionStatus event);

    void onClosed();
}
