/*
 * Callback pair for a session: one method takes each TV command after authentication, the other
 * takes the connection's status changes.
 */
package com.ixnevan.teamviewerlib.bcommands;

import com.ixnevan.teamviewerlib.network.ConnectionStatus;

/**
 * A session that takes the TV commands of its connection once authentication is done, and hears
 * the connection's network state.
 */
public interface TVCommandHandler
{
    void handleTvCommand(ParticipantCommand command);

    void onNetworkStatus(ConnectionStatus status);
}
