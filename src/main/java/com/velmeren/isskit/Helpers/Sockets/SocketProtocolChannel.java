/*
 * Runs one line-based conversation over a socket on the thread that calls run(). It uses the
 * socket given at construction, or one from createSocket(). It wraps the socket's streams in a
 * line reader and an autoflushing writer, then hands control to the subclass's
 * performCommunication(). Once connected, it disconnects after that method returns or throws. A
 * message is a group of lines ended by the protocol's end-of-message line, with heartbeat lines
 * skipped on read. The onConnect, onError and onDisconnect hooks are posted to the main looper,
 * and errors raised after disconnect() are dropped.
 */
package com.velmeren.isskit.Helpers.Sockets;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velmeren.isskit.Helpers.ICException;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SocketProtocolChannel implements Runnable {

    private Socket mSocket;
    private PrintWriter mWriter;
    private BufferedReader mReader;
    private Handler mMainQueueHandler = new Handler(Looper.getMainLooper());
    private CommunicationProtocol mProtocol;
    /**
     * Set by disconnect before the socket is closed; reportError checks it, so failures caused by
     * that close are not passed to onError.
     */
    private AtomicBoolean mIsDisconnected = new AtomicBoolean(false);

    public static final String TAG = "SocketCommunication";

    public SocketProtocolChannel(Socket socket, CommunicationProtocol protocol) {
        mSocket = socket;
        mProtocol = protocol;
    }

    public Socket getSocket() {
        return mSocket;
    }

    public void setSocket(Socket socket) {
        mSocket = socket;
    }

    public CommunicationProtocol getProtocol() {
        return mProtocol;
    }

    protected PrintWriter getWriter() {
        return mWriter;
    }

    protected BufferedReader getReader() {
        return mReader;
    }

    /**
     * Sequence is connect, streams, subclass communication, disconnect; if connect fails the
     * method returns without calling disconnect or onDisconnect.
     */
    @Override
    public void run() {
        long threadId = Thread.currentThread().getId();
        logMessage("Entering comm thread #" + threadId);

        if(!connect()) {
            return;
        }

        // Stream creation failures are only logged, leaving that reader or writer null for
        // performCommunication.
        createReader();
        createWriter();

        logMessage("Socket ready");

        try {
            performCommunication();
        } catch (Exception e) {
            reportError(new ICException("Exception in comm thread #" + threadId, e));
        }

        logMessage("Exiting comm thread #" + threadId);

        disconnect();
    }

    /**
     * The default returns null, so a channel built without a socket fails to connect unless a
     * subclass overrides this.
     */
    protected Socket createSocket() throws Exception {
        return null;
    }

    protected String formatMessage(String message) {
        return String.format("%s > %s", this, message);
    }

    protected void logMessage(String message) {
        LogManager.logWithPrefix(this, message);
    }

    // returns true if connection succeeded, false otherwise
    public boolean connect() {
        if(!tryCreateSocket()) {
            logMessage("No socket opened, exiting comm thread #" + Thread.currentThread().getId());
            return false;
        }

        runInMainThread(new Runnable() {
            @Override
            public void run() {
                onConnect();
            }
        });
        return true;
    }

    /**
     * Performs communication with a peer socket.
     * This method is executed in the channel's worker thread.
     */
    protected abstract void performCommunication() throws Exception;

    protected void onError(Exception ex) {}

    protected void onConnect() {}

    protected void onDisconnect() {}

    /**
     * Logs and posts onError unless disconnect has already run.
     */
    private void reportError(final Exception ex) {
        if (mIsDisconnected.get()) {
            return;
        }

        LogManager.log(ex, String.format("Comm failure in %s:", this));
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                onError(ex);
            }
        });
    }

    /**
     * An existing socket is kept as is. Otherwise createSocket is tried; its exception goes to
     * reportError, and a null or failed result gives false.
     */
    private boolean tryCreateSocket() {
        if(getSocket() == null) {
            Socket socket = null;
            try {
                socket = createSocket();
            } catch (Exception e) {
                reportError(e);
            }

            if(socket == null) {
                return false;
            } else {
                setSocket(socket);
            }
        }

        return true;
    }

    private void createWriter() {
        try {
            // With autoflush on, each println is flushed, so every message and heartbeat line
            // leaves at once.
            mWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(getSocket().getOutputStream())), true); //autoflush
        } catch (IOException e) {
            logMessage("Failed to create stream writer");
            LogManager.log(e);
        }
    }

    private void createReader() {
        try {
            mReader = new BufferedReader(new InputStreamReader(getSocket().getInputStream()));
        } catch (IOException e) {
            logMessage("Failed to create stream reader");
            LogManager.log(e);
        }
    }

    /**
     * Collects lines until the end-of-message line, drops heartbeat lines, and joins the rest with
     * line separators. Lines "a", heartbeat, "b", end give "a⏎b⏎" to messageFromString.
     */
    protected CommunicationProtocol.Message readMessage() throws Exception {
        StringBuilder messageBuilder = new StringBuilder();
        CommunicationProtocol protocol = getProtocol();
        try {
            String value;
            while(true) {
                value = getReader().readLine();
                if(value == null) {
                    // readLine returns null at end of stream, so a peer that closed the connection
                    // mid-message surfaces as an exception.
                    throw new Exception(formatMessage("Connection closed"));
                }

                if(protocol.isEndOfMessage(value)) {
                    break;
                }

                if(protocol.isHeartBeat(value)) {
                    continue;
                }

                messageBuilder.append(value);
                messageBuilder.append(System.lineSeparator());
            }
        } catch (Exception e) {
            // Any read failure, including the closed-connection case above, is rethrown with this
            // channel's description prefixed.
            throw new Exception(formatMessage("Failed to read data from stream:\n") + new ICException(e).getMessage());
        }

        CommunicationProtocol.Message message = protocol.messageFromString(messageBuilder.toString());

        message.onReceive();

        return message;
    }

    /**
     * Calls the message's onSend hook, writes the message, then the end-of-message line that
     * readMessage on the peer waits for.
     */
    protected void sendMessage(CommunicationProtocol.Message message) throws Exception {
        message.onSend();
        PrintWriter writer = getWriter();
        writer.println(message.toString());
        writer.println(getProtocol().getEndOfMessageString());
        // PrintWriter swallows I/O exceptions, so checkError is how a failed write is detected
        // here.
        if (writer.checkError()) {
            throw new Exception(formatMessage("Failed to send a message"));
        }
    }

    protected void sendHeartBeat() throws Exception {
        PrintWriter writer = getWriter();
        writer.println(getProtocol().getHeartBeatString());
        if (writer.checkError()) {
            throw new Exception(formatMessage("Failed to send a heart beat"));
        }
    }

    protected void runInMainThread(Runnable task) {
        mMainQueueHandler.post(task);
    }

    /**
     * A channel with no socket yet counts as closed.
     */
    public boolean isClosed() {
        return getSocket() == null || getSocket().isClosed();
    }

    /**
     * Sets the flag, closes the socket if open, and posts onDisconnect, which is posted on every
     * call, even if the socket was already closed.
     */
    public void disconnect() {
        mIsDisconnected.set(true);
        try {
            Socket socket = getSocket();
            if (socket != null && !socket.isClosed()) {
                try {
                    logMessage("Closing socket");
                } catch (Exception e) {
                    LogManager.log(e);
                }
                socket.close();
            }
        } catch (Exception e) {
            LogManager.log(e);
        }
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                onDisconnect();
            }
        });
    }

    @Override
    public String toString() {
        String address = "(unknown host)";
        Socket socket = getSocket();

        if (socket != null) {
            InetAddress clientInetAddress = socket.getInetAddress();
            if (clientInetAddress != null && !TextUtils.isEmpty(clientInetAddress.getHostAddress())) {
                address = clientInetAddress.getHostAddress();
            }
        }

        // Nested channel classes show as Outer.Inner; other classes use their canonical name.
        Class<? extends SocketProtocolChannel> clazz = getClass();
        Class parentClass = clazz.getEnclosingClass();
        String className = (parentClass != null) ?
                String.format("%s.%s", parentClass.getSimpleName(), clazz.getSimpleName()) :
                clazz.getCanonicalName();

        return String.format("%s@%s @ %s", className, Integer.toHexString(hashCode()), address);
    }
}
