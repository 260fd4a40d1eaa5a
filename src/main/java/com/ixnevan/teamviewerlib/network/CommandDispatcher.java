/*
 * Static entry point that hands session commands to NetworkConnector and then releases them, so
 * callers give up ownership of every command they pass in.
 */
package com.ixnevan.teamviewerlib.network;

import com.ixnevan.teamviewerlib.bcommands.SessionBCommand;
import com.ixnevan.teamviewerlib.bcommands.SessionCommand;

/**
 * Sends session commands (statistics, mode changes, console info) to the network core, outside
 * the session's own connection.
 */
public final class CommandDispatcher
{
    private CommandDispatcher()
    {
    }

    /**
     * The command is given up: it is released after sending, whether or not that succeeded.
     */
    public static void send(SessionBCommand command)
    {
        NetworkConnector.sendCommand(command);
        command.release();
    }

    /**
     * Tells the core that the session is gone, so it drops what it holds for that session id.
     */
    public static void removeSession(int sessionId)
    {
        // send releases the Terminate command built here, so the caller has nothing left to free.
        send(new SessionBCommand(SessionCommand.Terminate, sessionId));
    }
}
