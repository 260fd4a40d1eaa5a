/*
 * Receives backend commands from a pseudo socket on one listener thread and routes each one, by
 * its type, to the consumer registered for that type; it also sends outgoing commands over the
 * same socket. start() sets the shared listening flag and launches the thread, and stop() clears
 * the flag, closes the socket and joins the thread. The setters swap consumers and call onClosed
 * on the one being replaced, while the thread copies a consumer field into a local before each
 * use. Each received command ends with a release call, either on its wrapper after handling or on
 * the command itself when no consumer takes it.
 */
package com.ixnevan.teamviewerlib.network;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.ReplyHandler;

import java.util.concurrent.atomic.AtomicBoolean;

public class CommandHandler {

    private static final String TAG = "BCommandHandler";
    private final PseudoSocketAdapter socket;

    private ReplyHandler tvCommandConsumer;
    private com.ixnevan.teamviewerlib.bcommands.CommandHandler rsCommandConsumer;
    /**
     * Shared between callers and the listener thread. It is true from start() until stop() or
     * until the thread sees the socket closing, and the loop checks it on every pass.
     */
    private final AtomicBoolean listening = new AtomicBoolean(false);
    /**
     * Thread that receives commands and hands each one to the consumer registered for its type.
     */
    private final Thread listenerThread = new Thread("BCommandHandler") {
        @Override
        public void run() {
            Logging.info(TAG, "Started listening.");
            while (!isInterrupted() && listening.get()) {
                // A null result is handled in two ways: if the socket is closing, the loop shuts
                // down, and otherwise it is logged and the loop simply tries again.
                BCommand bCmd = socket.receive();
                if (bCmd != null) {
                    dispatchCommand(bCmd);
                } else if (socket.isClosing()) {
                    boolean wasListening = listening.get();
                    Logging.info(TAG, "Socket is closing. Listening is " + wasListening);
                    // Consumers hear Disconnected only while still listening, so a close that
                    // stop() started (which clears the flag first) sends no event.
                    if (wasListening) {
                        notifyConsumersClosed();
                    }
                    // Clearing the flag here ends the loop, and a later stop() then finds it false
                    // and does nothing.
                    if (listening.getAndSet(false)) {
                        Logging.error(TAG, "Thread is still listening after socket closing!");
                    }
                } else {
                    Logging.error(TAG, "m_ListenerThread: Should never happen!!");
                }
            }
            Logging.info(TAG, "Stopped listening.");
        }

        private void notifyConsumersClosed() {
            // Copies the field to a local so that the null check and the call use the same
            // consumer even if a setter replaces it in between.
            ReplyHandler tvCommandConsumer = CommandHandler.this.tvCommandConsumer;
            if (tvCommandConsumer != null) {
                tvCommandConsumer.handleNetworkEvent(ConnectionStatus.Disconnected);
            }

            com.ixnevan.teamviewerlib.bcommands.CommandHandler rsCommandConsumer = CommandHandler.this.rsCommandConsumer;
            if (rsCommandConsumer != null) {
                rsCommandConsumer.handleNetworkEvent(ConnectionStatus.Disconnected);
            }
        }

        // TVCommand is wrapped as a ParticipantCommand and RemoteSupport as a Command. The finally
        // block releases the wrapper even if the handler throws, and skips the release when the
        // handler already released it.
        private void dispatchCommand(BCommand command) {
            switch (command.getType()) {
                case TVCommand:
                    ReplyHandler tvHandler = CommandHandler.this.tvCommandConsumer;
                    if (tvHandler != null) {
                        ParticipantCommand participantCommand = new ParticipantCommand(command);
                        try {
                            tvHandler.handleCommand(participantCommand);
                        } finally {
                            if (!participantCommand.isReleased()) {
                                participantCommand.release();
                            }
                        }
                    } else {
                        Logging.warning(TAG, "No consumer while receiving TVCommand");
                        // With no consumer, the raw command is released right away so it is not
                        // left unreleased.
                        command.release();
                    }
                    break;
                case RemoteSupport:
                    com.ixnevan.teamviewerlib.bcommands.CommandHandler rcHandler = CommandHandler.this.rsCommandConsumer;
                    if (rcHandler != null) {
                        Command rcCommand = new Command(command);
                        try {
                            rcHandler.handleCommand(rcCommand);
                        } finally {
                            if (!rcCommand.isReleased()) {
                                rcCommand.release();
                            }
                        }
                    } else {
                        Logging.warning(TAG, "No consumer while receiving RSCommand");
                        command.release();
                    }
                    break;
                default:
                    Logging.error(TAG, "Received unexpected command " + command.toString());
                    // Release the unhandled command
                    command.release();
                    break;
            }
        }
    };

    /**
     * Constructs an instance of the class to handle incoming commands from the backend
     */
    public CommandHandler(int timeout) {
        // The timeout is passed straight to the pseudo socket.
        socket = new PseudoSocketAdapter(timeout);
    }

    /**
     * Stops receiving and handling network commands. Closes the listener thread and the internal
     * pseudo socket.
     */
    public void stop() {
        // compareAndSet lets only one of several racing callers do the shutdown. If the listener
        // already cleared the flag after a socket close, stop() does nothing.
        if (listening.compareAndSet(true, false)) {
            socket.close();
            stopListenerThread();
        }
    }

    /**
     * Sends a command instance using the internal pseudo socket. Signals a successful transmission
     * by returning {@code true}. After sending, the command is released, even if the sending failed.
     */
    public boolean send(BCommand bCommand) {
        boolean sent = socket.send(bCommand);

        // Release the command, even if sending it across the pseudo socket has failed.
        bCommand.release();

        return sent;
    }

    public void setTvCommandConsumer(ReplyHandler tNewConsumer) {
        ReplyHandler tOldConsumer = tvCommandConsumer;
        // Passing the same instance again does not close it. Passing null closes the old consumer,
        // and afterwards TV commands are logged and released unhandled.
        if (tOldConsumer != null && tOldConsumer != tNewConsumer) {
            tOldConsumer.onClosed();
        }

        tvCommandConsumer = tNewConsumer;
    }

    public void setRsCommandConsumer(com.ixnevan.teamviewerlib.bcommands.CommandHandler tNewConsumer) {
        com.ixnevan.teamviewerlib.bcommands.CommandHandler tOldConsumer = rsCommandConsumer;
        if (tOldConsumer != null && tOldConsumer != tNewConsumer) {
            tOldConsumer.onClosed();
        }

        rsCommandConsumer = tNewConsumer;
    }

    /**
     * Starts the listener thread that receives incoming commands and dispatches them.
     */
    public void start() {
        // A second call while running only logs. The thread object is created once per instance,
        // so after stop() the flag can be set again but Thread.start throws
        // IllegalThreadStateException for a thread that has already run.
        if (listening.compareAndSet(false, true)) {
            listenerThread.start();
        } else {
            Logging.error(TAG, "Cannot start listening, already running.");
        }
    }

    private void stopListenerThread() {
        // Avoid a deadlock when called from the thread itself.
        if (Thread.currentThread().equals(listenerThread)) {
            return;
        }

        try {
            listenerThread.interrupt();
            // join waits until run returns, which happens once the loop sees the interrupt or the
            // cleared flag.
            listenerThread.join();
            Logging.debug(TAG, "listener thread stopped");
        } catch (InterruptedException ie) {
            // If the caller is interrupted while waiting, the wait is abandoned and only logged,
            // so the listener may still be running.
            Logging.error(TAG, "Interrupted while stopping listener: " + ie.getMessage());
        }
    }
}
