/*
 * Accepts TCP clients on a port the subclass supplies and runs each client on its own thread
 * through a channel from createClientChannel. start() launches a server thread that opens the
 * listening socket, posts the did-start broadcast and loops on accept() until interrupted. stop()
 * closes the socket and interrupts that thread, which then posts the did-stop broadcast. The
 * listening socket is held in a volatile field, so isRunning and stop see the value the server
 * thread writes.
 */
package com.velmeren.isskit.Helpers.Sockets;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.NetworkHelper;

import java.net.ServerSocket;
import java.net.Socket;

public abstract class SocketServer {

    /**
     * Written on the server thread and read by start, stop and isRunning on other threads.
     */
    private volatile ServerSocket mServerSocket;
    private Handler mMainQueueHandler = new Handler(Looper.getMainLooper());
    private Thread mServerThread = null;

    public static final int CLIENT_PING_INTERVAL = 5 * 1000;

    protected abstract int getPort();

    protected abstract SocketProtocolChannel createClientChannel(Socket socket);

    protected abstract Intent getServerDidStartIntent();

    protected abstract Intent getServerDidStopIntent();

    public void start() {
        // isRunning depends on the socket, which the server thread opens after start returns, not
        // on whether the thread exists.
        if(isRunning()) {
            LogManager.logWithPrefix(this, "Already running");
            return;
        }

        LogManager.logWithPrefix(this, "Starting");

        mServerThread = new Thread(new ServerThreadRunnable());
        mServerThread.setName(String.format("%s #%s", getClass().getSimpleName(), mServerThread.getId()));
        mServerThread.start();
    }

    public void stop() {
        if(!isRunning()) {
            LogManager.logWithPrefix(this, "Already stopped");
            return;
        }

        LogManager.logWithPrefix(this, "Stopping");

        // Closing first makes a blocked accept() throw; an interrupt alone does not unblock a
        // classic ServerSocket.accept.
        closeServerSocket();

        mServerThread.interrupt();
    }

    private void closeServerSocket() {
        if (mServerSocket != null && !mServerSocket.isClosed()) {
            try {
                mServerSocket.close();
                LogManager.logWithPrefix(this, "Stopped");
            } catch (Exception e) {
                LogManager.logWithPrefix(this, "Failed to close socket");
                LogManager.log(e);
            }
        }
    }

    /**
     * True only between the server thread opening the socket and that socket being closed.
     */
    public boolean isRunning() {
        return (mServerSocket != null && !mServerSocket.isClosed());
    }

    private void postIntent(final Intent intent) {
        mMainQueueHandler.post(new Runnable() {
            @Override
            public void run() {
                BroadcastManager.sendBroadcast(intent);
            }
        });
    }

    protected void postStickyIntent(final Intent intent) {
        mMainQueueHandler.post(new Runnable() {
            @Override
            public void run() {
                BroadcastManager.sendStickyBroadcast(intent);
            }
        });
    }

    @Override
    public String toString() {
        return String.format("%s @ %s", getClass().getSimpleName(), NetworkHelper.getIPAddress(true));
    }

    class ServerThreadRunnable implements Runnable {
        public void run() {
            ServerSocket ownSocket = null;
            try {
                ownSocket = new ServerSocket(getPort());
                mServerSocket = ownSocket;
                LogManager.logWithPrefix(SocketServer.this, "Started");
            } catch (Exception e) {
                LogManager.logWithPrefix(SocketServer.this, "Failed to create socket");
                LogManager.log(e);
            }
            // Posted after the open attempt, whether or not the socket opened.
            postIntent(SocketServer.this.getServerDidStartIntent());

            long threadId = Thread.currentThread().getId();
            LogManager.logWithPrefix(SocketServer.this, "Entering server thread #%s", threadId);

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Skips accept while no open socket exists; the loop ends only through the
                    // thread's interrupt flag.
                    if (mServerSocket == null || mServerSocket.isClosed()) {
                        continue;
                    }
                    // Blocks until a client connects; the exception thrown when stop closes the
                    // socket is logged and the loop rechecks the interrupt flag.
                    Socket clientSocket = mServerSocket.accept();
                    SocketProtocolChannel clientChannel = SocketServer.this.createClientChannel(clientSocket);
                    Thread clientThread = new Thread(clientChannel);
                    // The thread name combines the channel's description, which includes the
                    // client's address, with the thread id.
                    clientThread.setName(String.format("%s #%s", clientChannel, clientThread.getId()));
                    clientThread.start();
                } catch (Exception e) {
                    LogManager.log(e.getMessage());
                }
            }

            LogManager.logWithPrefix(SocketServer.this, "Exiting server thread #%s", threadId);
            // Closes this thread's own socket when the loop ends through an interrupt alone, then
            // posts the stop intent.
            if (ownSocket != null && !ownSocket.isClosed()) {
                try {
                    ownSocket.close();
                    LogManager.logWithPrefix(SocketServer.this, "Stopped");
                } catch (Exception e) {
                    LogManager.logWithPrefix(SocketServer.this, "Failed to close socket");
                    LogManager.log(e);
                }
            }

            postIntent(SocketServer.this.getServerDidStopIntent());
        }
    }
}
