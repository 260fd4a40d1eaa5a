/*
 * Wraps a network CommandHandler whose two consumers route incoming traffic. Each consumer reads
 * the volatile handler fields at every delivery, so routing changes as soon as a field is set.
 * Callers set the authenticator and handlers, then use start and send, which pass straight through
 * to the CommandHandler. close stops that handler and then releases any login still held.
 */
package com.ixnevan.teamviewerlib.network;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.authentication.LoginHandler;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.bcommands.CommandListener;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.RSCommandHandler;
import com.ixnevan.teamviewerlib.bcommands.ReplyHandler;
import com.ixnevan.teamviewerlib.bcommands.TVCommandHandler;

/**
 * One session's connection. Until a session takes over, TV commands and network events go to the
 * authenticator; setting the session's command handler ends the login (the authenticator is
 * released) and sends every later TV command to the session. Remote-support commands go to the
 * stream handler only.
 */
public final class SessionConnection
{
    private static final int RECEIVE_TIMEOUT_MS = 1000;

    private final int sessionId;
    private final CommandHandler commandHandler = new CommandHandler(RECEIVE_TIMEOUT_MS);
    private volatile CommandListener authenticator;
    private volatile TVCommandHandler tvHandler;
    private volatile RSCommandHandler rsHandler;

    public SessionConnection(int sessionId)
    {
        this.sessionId = sessionId;
        commandHandler.setTvCommandConsumer(new ReplyHandler()
        {
            @Override
            public void handleCommand(ParticipantCommand command)
            {
                // Each field is read once into a local, so a concurrent setCommandHandler cannot
                // change the target between the null check and the call; the session handler
                // always takes precedence over the authenticator.
                TVCommandHandler handler = tvHandler;
                CommandListener login = authenticator;
                if (handler != null)
                    handler.handleTvCommand(command);
                else if (login != null)
                    login.onCommand(command);
                else
                    Logging.warning("SessionConnection", "session " + SessionConnection.this.sessionId + ": no receiver for " + command);
            }

            @Override
            public void handleNetworkEvent(ConnectionStatus event)
            {
                TVCommandHandler handler = tvHandler;
                CommandListener login = authenticator;
                // Without a session handler, only an authenticator that is a LoginHandler receives
                // the status; any other listener, or none, means the event is dropped.
                if (handler != null)
                    handler.onNetworkStatus(event);
                else if (login instanceof LoginHandler)
                    ((LoginHandler) login).onConnectionClosed(event);
            }

            @Override
            public void onClosed()
            {
            }
        });
        commandHandler.setRsCommandConsumer(new com.ixnevan.teamviewerlib.bcommands.CommandHandler()
        {
            @Override
            public void handleCommand(Command command)
            {
                RSCommandHandler handler = rsHandler;
                // With no stream handler, remote-support commands are dropped without a log entry,
                // unlike TV commands that have no receiver.
                if (handler != null)
                    handler.handleRsCommand(command);
            }

            @Override
            public void handleNetworkEvent(ConnectionStatus event)
            {
                // the TV consumer reports the network state once for the session
            }

            @Override
            public void onClosed()
            {
            }
        });
    }

    public void setAuthenticator(CommandListener authenticator)
    {
        this.authenticator = authenticator;
    }

    public void setCommandHandler(TVCommandHandler handler)
    {
        this.tvHandler = handler;
        // A null handler leaves the authenticator in place. A non-null handler is stored before
        // the authenticator is released, so commands arriving meanwhile already go to the session.
        if (handler != null)
            releaseAuthenticator();
    }

    public void setStreamHandler(RSCommandHandler handler)
    {
        this.rsHandler = handler;
    }

    public void start()
    {
        commandHandler.start();
    }

    public boolean send(BCommand command)
    {
        return commandHandler.send(command);
    }

    public void close()
    {
        commandHandler.stop();
        // If setCommandHandler already released the login, the field is null here and this call
        // does nothing.
        releaseAuthenticator();
    }

    private void releaseAuthenticator()
    {
        CommandListener login = authenticator;
        // Cleared before release, so a later call sees null and does not release the same login
        // again; a listener that is not a LoginHandler is just dropped.
        authenticator = null;
        if (login instanceof LoginHandler)
            ((LoginHandler) login).release();
    }
}
