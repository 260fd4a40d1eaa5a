/*
 * Callback through which a session receives its connection's remote-support commands.
 */
package com.ixnevan.teamviewerlib.bcommands;

/**
 * A session that takes the remote-support commands of its connection.
 */
public interface RSCommandHandler
{
    void handleRsCommand(Command command);
}
