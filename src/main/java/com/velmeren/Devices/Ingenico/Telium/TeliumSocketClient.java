/*
 * Sends one Telium request per call over a new TCP connection and delivers the reply through a
 * Callback. sendRequest wraps the request in a RequestResponseTeliumChannel and runs it on its own
 * thread. The channel opens a socket to the address and port in Settings, writes the request, then
 * reads until the terminal closes the stream. Read timeouts are tolerated up to a countdown that
 * heartbeat characters refill, and each step is reported as progress. Success and errors are
 * posted to the main thread, while progress is reported from the channel thread.
 */
package com.velmeren.Devices.Ingenico.Telium;

import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ICException;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.CommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.SocketClient;
import com.velmeren.isskit.Helpers.Sockets.SocketProtocolChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Locale;

public class TeliumSocketClient extends SocketClient {

    /**
     * The number of one-second read timeouts tolerated between heartbeats, about 30 seconds of
     * silence; the 31st timeout fails the read.
     */
    public static final int TIMEOUT_COUNT_ALLOWED = 30;

    private static TeliumSocketClient sInstance;

    @Override
    protected int getPort() {
        return Settings.getInt(TeliumDeviceController.PORT_KEY, TeliumDeviceController.DEFAULT_PORT);
    }

    @Override
    public String getServerAddress() {
        return Settings.getString(TeliumDeviceController.IP_ADDRESS_KEY);
    }

    /**
     * Created lazily under the class lock, so concurrent first calls share one client.
     */
    public static synchronized TeliumSocketClient getInstance() {
        if (sInstance == null) {
            sInstance = new TeliumSocketClient();
        }
        return sInstance;
    }

    private class RequestResponseTeliumChannel extends SocketProtocolChannel {
        private Callback mCallback;
        /**
         * Held per channel, so each request starts with the full countdown.
         */
        private int mTimeoutCountAllowed = TIMEOUT_COUNT_ALLOWED;

        public RequestResponseTeliumChannel(Socket socket, CommunicationProtocol protocol) {
            super(socket, protocol);
        }

        /**
         * Passes no socket to the base class; createSocket opens one from the current settings.
         */
        public RequestResponseTeliumChannel(TeliumProtocol.TeliumRequestMessage requestMessage, TeliumProtocol protocol) {
            super(null, protocol);
            mRequest = requestMessage;
        }

        private TeliumProtocol.TeliumRequestMessage mRequest;

        public Callback getCallback() {
            return mCallback;
        }

        public void setCallback(Callback callback) {
            mCallback = callback;
        }

        public TeliumProtocol.TeliumMessage getRequestMessage() {
            return mRequest;
        }

        @Override
        protected Socket createSocket() throws Exception {
            final int port = getPort();
            final String ipAddress = getServerAddress();

            // Without a stored address the request fails here, before any connection attempt.
            if (ipAddress == null) {
                throw new Exception("No Telium terminal found");
            }

            InetAddress addr = InetAddress.getByName(ipAddress);
            InetSocketAddress socketAddress = new InetSocketAddress(addr, port);
            Socket socket = new Socket();
            socket.setKeepAlive(true);
            // Each read blocks for at most one second, which drives the countdown in readMessage;
            // the connect itself may take up to ten seconds.
            socket.setSoTimeout(1000);
            socket.connect(socketAddress,10000);

            return socket;
        }

        @Override
        protected void onError(final Exception e) {
            runInMainThread(new Runnable() {
                @Override
                public void run() {
                    // Posted so that the error callback runs on the main thread, like onSuccess.
                    getCallback().onError(e);
                }
            });
        }

        @Override
        protected CommunicationProtocol.Message readMessage() throws Exception {
            // The builder persists across timeouts, so characters received before a pause are
            // kept.
            StringBuilder completeCommandBuilder = new StringBuilder();
            String nextChar;
            int c;

            // Keep reading until the stream ends; each read timeout uses up one allowed retry
            while (true) {
                try {
                    while((c = getReader().read()) >= 0) {
                        nextChar = Character.toString((char)c);

                        // Heartbeats are left out of the message and refill the timeout countdown.
                        if ("\u0011".equals(nextChar)) {
                            LogManager.log("Heart Beat received");
                            mTimeoutCountAllowed = TIMEOUT_COUNT_ALLOWED;
                        } else {
                            completeCommandBuilder.append(nextChar);
                        }
                    }
                } catch (Exception e) {
                    // For example, with the count at 30 a timeout reports "…: 30" and leaves 29.
                    // Once the count reaches 0, the next timeout or any other read error ends the
                    // request.
                    if ((e instanceof SocketTimeoutException) && mTimeoutCountAllowed > 0) {
                        getCallback().onProgress(
                            String.format(Locale.US, "%s: %d", LocalizationManager.getString(R.string.seconds_left), mTimeoutCountAllowed));
                        mTimeoutCountAllowed --;
                        continue;
                    } else {
                        throw new Exception("Failed to read data from stream: " + new ICException(e).getMessage());
                    }
                }
                // Reached only when read returns -1, meaning the terminal closed its side of the
                // stream.
                break;
            }

            TeliumProtocol.TeliumResponseMessage message =
                    new TeliumProtocol.TeliumResponseMessage(completeCommandBuilder.toString());

            message.onReceive();

            return message;
        }

        @Override
        protected void sendMessage(CommunicationProtocol.Message message) throws Exception {
            message.onSend();

            // PrintWriter does not throw on a write failure, so checkError is how a send failure
            // surfaces.
            getWriter().print(message.toString());

            boolean hasSendException = getWriter().checkError();
            if(hasSendException) {
                throw new Exception("Failed to send a message");
            }
        }

        @Override
        protected void performCommunication() throws Exception {
            // Sends the request and then blocks on the reply on the channel thread; only the
            // parsed response is posted to the main thread.
            sendMessage(getRequestMessage());
            final CommunicationProtocol.Message responseMessage = readMessage();

            runInMainThread(new Runnable() {
                @Override
                public void run() {
                    getCallback().onSuccess(responseMessage);
                }
            });
        }
    }

    /**
     * Returns at once and the outcome arrives later through the callback. Errors while building or
     * starting the channel are reported on the caller's thread.
     */
    public void sendRequest(TeliumProtocol.TeliumRequestMessage requestMessage, Callback callback) {
        try {
            RequestResponseTeliumChannel channel =
                    new RequestResponseTeliumChannel(requestMessage, new TeliumProtocol());
            channel.setCallback(callback);

            Thread channelThread = new Thread(channel);
            channelThread.setName("Telium terminal communication channel");
            channelThread.start();
        } catch (Exception e) {
            callback.onError(e);
        }
    }
}
