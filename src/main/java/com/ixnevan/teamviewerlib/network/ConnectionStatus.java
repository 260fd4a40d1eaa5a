/*
 * Connection outcomes with fixed codes 0 to 8; CommandHandler sends Disconnected to its consumers
 * when its socket closes.
 */
package com.ixnevan.teamviewerlib.network;

public enum ConnectionStatus
{
    Unknown(0),
    Ok(1),
    Error(2),
    Disconnected(3),
    ClosedByUser(4),
    SessionTimeout(5),
    ConnectTimeout(6),
    ViewScreenDenied(7),
    ReadOnly(8);

    private ConnectionStatus(int value)
    {
        this.value = value;
    }

    private final int value;
}
