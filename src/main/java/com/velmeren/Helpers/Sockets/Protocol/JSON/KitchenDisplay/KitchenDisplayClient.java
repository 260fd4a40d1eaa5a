/*
 * Keeps socket connections from this kitchen display device to each server address stored in
 * DBKitchenDisplay, through one shared instance. A map pairs each long-running update channel with
 * the thread that runs it. reopenGettingUpdatesCommunication starts a channel for every address
 * that is missing or dead. Each channel sends a handshake asking for the order list, then reads
 * messages and rebroadcasts them as intents. Every message re-arms a 10-second ping on the main
 * thread; if it fires, the server is probed, the channel disconnected and a connection error
 * intent posted. Device settings go out over a separate one-shot channel.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.UI.Modules.KitchenDisplay.Order.OrderInfo;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.NetworkHelper;
import com.velmeren.isskit.Helpers.Sockets.CommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.SocketClient;
import com.velmeren.isskit.Helpers.Sockets.SocketProtocolChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KitchenDisplayClient extends SocketClient {
    private static KitchenDisplayClient sInstance;

    public static final String KDC_CONNECTION_ERROR = "KDC_CONNECTION_ERROR";
    public static final String KDC_CONNECTION_SUCCESS = "KDC_CONNECTION_SUCCESS";
    public static final String KDC_DID_START_SEARCH_FOR_SERVER = "KDC_DID_START_SEARCH_FOR_SERVER";
    public static final String KDC_SEARCH_FOR_SERVERS_SUCCEEDED = "KDC_SEARCH_FOR_SERVERS_SUCCEEDED";

    public static final String KDC_SERVER_LIST_KEY = "KDC_SERVER_LIST_KEY";

    /**
     * Guarded by this object's monitor: every method that touches it is synchronized.
     * reopenGettingUpdatesCommunication unregisters any existing channel for an address before
     * registering its replacement, so each address keeps one entry.
     */
    private Map<GettingUpdatesChannel, Thread> mServerChannelsThreadMap = new ArrayMap<>();
    /**
     * Shared across getServerAddress calls so that successive calls walk through the stored
     * addresses instead of always returning the first.
     */
    private Iterator<String> mServerAddressIterator;
    /**
     * Set while a background search runs; pings are neither scheduled nor fired while it is true.
     */
    private boolean mIsSearching = false;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized KitchenDisplayClient getInstance() {
        if (sInstance == null) {
            sInstance = new KitchenDisplayClient();
        }

        return sInstance;
    }

    private Set<String> getServerAddresses() {
        return DBKitchenDisplay.getServerIPAddresses();
    }

    /**
     * Rebuilt only when exhausted. For example, with stored addresses {A, B}, getServerAddress
     * returns A, then B, and the next call rebuilds the iterator and returns A again.
     */
    private Iterator<String> getServerAddressIterator() {
        if (mServerAddressIterator == null || !mServerAddressIterator.hasNext()) {
            mServerAddressIterator = getServerAddresses().iterator();
        }

        return mServerAddressIterator;
    }

    @Override
    protected int getPort() {
        return DBKitchenDisplay.getServerPort();
    }

    @Override
    public String getServerAddress() {
        // Both calls get the same iterator, because it is rebuilt only when exhausted. When no
        // addresses are stored, the fresh iterator is empty and null is returned.
        return getServerAddressIterator().hasNext() ? getServerAddressIterator().next() : null;
    }

    /**
     * Each line reads "name (address)", with " - offline" appended for dead channels, and the list
     * is sorted for a stable order. getRegisterName may read the database when the name is not yet
     * cached.
     */
    public synchronized List<String> getConnectedDevicesNames() {
        List<String> devicesInfo = new ArrayList<>();

        for (Map.Entry<GettingUpdatesChannel, Thread> entry : mServerChannelsThreadMap.entrySet()) {
            GettingUpdatesChannel channel = entry.getKey();
            String deviceInfo = String.format("%s (%s)", channel.getRegisterName(), channel.getAddress());
            if (isChannelDead(entry)) {
                deviceInfo += " - offline";
            }
            devicesInfo.add(deviceInfo);
        }

        Collections.sort(devicesInfo);

        return devicesInfo;
    }

    /**
     * Returns the number of stored server addresses when no channel has been registered yet.
     */
    public int getFailedConnectionsCount() {
        return getDisconnectedAddresses().size();
    }

    private void pingServerAndReconnect(String serverAddress) {
        LogManager.logWithPrefix(this, "Pinging server @ %s...", serverAddress);
        final int port = getPort();
        // Runs off the caller's thread because the probe opens a network connection, while pings
        // are triggered from a main-thread Handler. The probe result is only logged: the channel
        // is disconnected and the error intent posted whether it succeeded or failed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = testConnectionToServer(port, serverAddress);
                LogManager.logWithPrefix(KitchenDisplayClient.this, "Server @ %s ping %s...", serverAddress, isSuccess ? "success" : "failure");
                GettingUpdatesChannel serverChannel = getChannelWithAddress(serverAddress);
                if (serverChannel != null) {
                    serverChannel.disconnect();
                }

                Intent connectionErrorIntent = new Intent(KDC_CONNECTION_ERROR);
                connectionErrorIntent.putExtra("address", serverAddress);
                connectionErrorIntent.putExtra("error", new Exception("Server ping exception"));
                postIntent(connectionErrorIntent);
            }
        }).start();
    }

    /**
     * The guard flag is checked and set on the caller's thread, before the worker starts, so a
     * second call in the meantime returns immediately.
     */
    public void searchForAvailableServers() {
        if (mIsSearching) {
            return;
        }

        mIsSearching = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                postIntent(new Intent(KDC_DID_START_SEARCH_FOR_SERVER));

                List<String> addrList = searchForAllAvailableServers();
                Intent resultIntent = new Intent(KDC_SEARCH_FOR_SERVERS_SUCCEEDED);
                resultIntent.putStringArrayListExtra(KDC_SERVER_LIST_KEY, new ArrayList<>(addrList));

                // Cleared before the result is posted, so a listener reacting to the result can
                // start another search.
                mIsSearching = false;
                postIntent(resultIntent);
            }
        }).start();
    }

    /**
     * Adds a server to the map of active server threads for the passed channel
     */
    private synchronized void registerServerThread(GettingUpdatesChannel serverChannel, Thread thread) {
        LogManager.logWithPrefix(this, "Registered server channel: %s", serverChannel);
        mServerChannelsThreadMap.put(serverChannel, thread);
    }

    /**
     * The pending ping is cancelled first, so a removed channel's timer cannot later ping its
     * address. The thread is interrupted only if the channel was registered.
     */
    private synchronized void unregisterServerThread(GettingUpdatesChannel serverChannel) {
        serverChannel.cancelPing();
        Thread thread = mServerChannelsThreadMap.remove(serverChannel);
        if (thread != null) {
            LogManager.logWithPrefix(this, "Unregistered server channel: %s", serverChannel);
            thread.interrupt();
        }
    }

    private synchronized GettingUpdatesChannel getChannelWithAddress(String serverAddress) {
        for (Map.Entry<GettingUpdatesChannel, Thread> entry : mServerChannelsThreadMap.entrySet()) {
            if (entry.getKey().getAddress().equals(serverAddress)) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Returns the addresses of dead channels. With an empty map it returns every stored address;
     * for example, stored {A, B} gives [A, B], so the first reopen opens a channel to each server.
     */
    private synchronized List<String> getDisconnectedAddresses() {
        List<String> addresses = new ArrayList<>();
        for (Map.Entry<GettingUpdatesChannel, Thread> entry : mServerChannelsThreadMap.entrySet()) {
            GettingUpdatesChannel serverChannel = entry.getKey();

            if (isChannelDead(entry)) {
                addresses.add(serverChannel.getAddress());
            }
        }

        if (mServerChannelsThreadMap.isEmpty()) {
            //No channels means that we can't find the server leaving the init value
            addresses.addAll(getServerAddresses());
        }

        return addresses;
    }

    /**
     * Dead means the socket is closed, the thread was interrupted, or the thread has finished.
     * Threads are started before registration, so a new entry counts as alive.
     */
    private static boolean isChannelDead(Map.Entry<GettingUpdatesChannel, Thread> entry) {
        GettingUpdatesChannel serverChannel = entry.getKey();
        Thread serverChannelThread = entry.getValue();

        return serverChannel.isClosed() ||
                serverChannelThread.isInterrupted() ||
                !serverChannelThread.isAlive();
    }

    /**
     * For each address the old channel's register name is carried over before it is unregistered.
     * The name is carried over because setRegisterName ignores null and empty values, so a new
     * channel without a name falls back to the database lookup.
     */
    public synchronized void reopenGettingUpdatesCommunication() {
        List<String> addresses = getDisconnectedAddresses();

        // Wrapped so that a failure while building the log text cannot stop the channels from
        // being reopened.
        try {
            LogManager.logWithPrefix(this, "Reopening channels to servers @: %s", ListHelper.join(addresses));
        } catch (Exception e) {
            LogManager.log(e);
        }

        for (String address : addresses) {
            String deviceId = null;
            GettingUpdatesChannel serverChannel = getChannelWithAddress(address);
            if (serverChannel != null) {
                deviceId = serverChannel.getRegisterName();
                unregisterServerThread(serverChannel);
            }

            GettingUpdatesChannel channel = new GettingUpdatesChannel(address, new KitchenDisplayProtocol());
            channel.setRegisterName(deviceId);
            Thread thread = new Thread(channel);
            thread.setName("Kitchen display getting updates");
            // Started before registration; both happen inside this synchronized method, so no
            // other synchronized method sees the map between them.
            thread.start();

            registerServerThread(channel, thread);
        }
    }

    public synchronized void closeGettingUpdatesCommunication() {
        LogManager.logWithPrefix(this, "Closing all communication channels");

        // Each channel is disconnected and its thread interrupted, then the whole map is cleared
        // in one step.
        for (Map.Entry<GettingUpdatesChannel, Thread> entry : mServerChannelsThreadMap.entrySet()) {
            GettingUpdatesChannel serverChannel = entry.getKey();
            Thread thread = entry.getValue();
            serverChannel.disconnect();
            thread.interrupt();
        }
        mServerChannelsThreadMap.clear();
    }

    /**
     * The stored device record gets the current IP address and is saved before sending. The
     * sending thread is not added to the map, so it is neither tracked nor closed by
     * closeGettingUpdatesCommunication.
     */
    private void sendDeviceSettings(String serverAddress) {
        DBKitchenDisplayDevice device = DBKitchenDisplayDevice.currentDisplayDevice();
        device.setIpAddress(NetworkHelper.getIPAddress(true));
        device.saveWithoutRelations();

        SendingDeviceSettingsChannel channel = new SendingDeviceSettingsChannel(serverAddress, new KitchenDisplayProtocol());
        channel.setDevice(device);
        Thread thread = new Thread(channel);
        thread.setName("Kitchen display device settings sending");
        thread.start();
    }

    /**
     * Common connection logic for channels to one server address: building the socket, and posting
     * success and error intents tagged with that address.
     */
    abstract class ChannelToKitchenDisplayServer extends SocketProtocolChannel {
        private String mAddress;

        ChannelToKitchenDisplayServer(String serverAddress, CommunicationProtocol protocol) {
            super(null, protocol);
            mAddress = serverAddress;
        }

        @Override
        protected Socket createSocket() throws Exception {
            int port = getPort();

            // The address may be null when getServerAddress found nothing stored, so this fails
            // before any name resolution is tried.
            if (mAddress == null) {
                throw new Exception("No Kitchen display server found");
            }
            InetAddress inetAddress = InetAddress.getByName(mAddress);
            InetSocketAddress address = new InetSocketAddress(inetAddress, port);
            Socket socket = new Socket();
            socket.setKeepAlive(true);
            // The connect attempt times out after 10000 ms; keep-alive is enabled on the socket.
            socket.connect(address, 10000);

            return socket;
        }

        @Override
        public KitchenDisplayProtocol getProtocol() {
            return (KitchenDisplayProtocol) super.getProtocol();
        }

        public String getAddress() {
            return mAddress;
        }

        @Override
        protected void onConnect() {
            super.onConnect();

            // Carries the address, so listeners can tell which server connected.
            Intent connectionIntent = new Intent(KDC_CONNECTION_SUCCESS);
            connectionIntent.putExtra("address", mAddress);
            postIntent(connectionIntent);
        }

        @Override
        protected void onDisconnect() {
            super.onDisconnect();
        }

        @Override
        protected void onError(Exception e) {
            super.onError(e);
            // Uses the same action and extras as the ping failure in pingServerAndReconnect, so
            // listeners handle both paths alike.
            Intent connectionErrorIntent = new Intent(KDC_CONNECTION_ERROR);
            connectionErrorIntent.putExtra("error", e);
            connectionErrorIntent.putExtra("address", getAddress());
            postIntent(connectionErrorIntent);
        }
    }

    class GettingUpdatesChannel extends ChannelToKitchenDisplayServer {
        private String mRegisterName;
        private Handler mPingHandler;

        /**
         * Loaded from the database by address on first use, then cached.
         */
        public String getRegisterName() {
            if (mRegisterName == null) {
                mRegisterName = DBKitchenDisplay.getServerName(getAddress());
            }

            return mRegisterName;
        }

        /**
         * Null, empty and unchanged names are ignored, so the database is written only when the
         * name really changes. For example, a handshake reporting "Bar" while "Bar" is cached
         * causes no write.
         */
        public void setRegisterName(String registerName) {
            if (!TextUtils.isEmpty(registerName) && !registerName.equals(mRegisterName)) {
                mRegisterName = registerName;
                DBKitchenDisplay.setServerName(getAddress(), registerName);
            }
        }

        /**
         * Runs on the main thread, the same thread that creates and posts to the Handler in
         * schedulePing, and clears every pending ping.
         */
        void cancelPing() {
            runInMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mPingHandler != null) {
                        mPingHandler.removeCallbacksAndMessages(null);
                    }
                }
            });
        }

        /**
         * Posted to the main thread so that the Handler is created there. Each call removes the
         * previous ping and posts a new one, so a ping fires only after 10 seconds without any
         * message from the server.
         */
        private void schedulePing() {
            runInMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mIsSearching) {
                        return;
                    }

                    final String address = getAddress();

                    if (mPingHandler == null) {
                        mPingHandler = new Handler();
                    }

                    mPingHandler.removeCallbacksAndMessages(null);
                    mPingHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again when the timer fires: a search may have started, or
                            // the address may already count as disconnected, in which case no ping
                            // is sent.
                            if (!mIsSearching && !getDisconnectedAddresses().contains(address)) {
                                pingServerAndReconnect(address);
                            }
                        }
                    }, 10000);
                }
            });
        }

        GettingUpdatesChannel(String serverAddress, CommunicationProtocol protocol) {
            super(serverAddress, protocol);
        }

        @Override
        protected void performCommunication() throws Exception {
            int currentCompanyId = UserSession.getInstance().getCurrentCompanyId();
            KitchenDisplayProtocol.HandshakeMessage handshakeMessage = new KitchenDisplayProtocol.HandshakeMessage(currentCompanyId);
            handshakeMessage.setRequest(KitchenDisplayProtocol.HandshakeMessage.Request.ORDER_LIST);
            sendMessage(handshakeMessage);

            while (true) {
                CommunicationProtocol.Message message = readMessage();
                if (message == null) {
                    logMessage("Received invalid message from server!");
                    break;
                } else {
                    if (message instanceof KitchenDisplayProtocol.OrderListMessage) {
                        KitchenDisplayProtocol.OrderListMessage orderListMessage = (KitchenDisplayProtocol.OrderListMessage) message;
                        Intent orderIntent = new Intent(OrderInfo.KITCHEN_DISPLAY_ORDER_INFO_DID_ARRIVE);
                        orderIntent.putExtra(OrderInfo.KITCHEN_DISPLAY_ORDER_INFO_KEY, orderListMessage);
                        // Sent as a sticky intent, so a receiver registered later still gets the
                        // latest order list.
                        postStickyIntent(orderIntent);
                    }

                    if (message instanceof KitchenDisplayProtocol.HandshakeMessage) {
                        KitchenDisplayProtocol.HandshakeMessage listHandshakeMessage = (KitchenDisplayProtocol.HandshakeMessage) message;
                        setRegisterName(listHandshakeMessage.getRegisterName());
                    }

                    // The server asking for settings causes them to be sent over a separate
                    // short-lived connection, while this loop keeps reading.
                    if (message instanceof KitchenDisplayProtocol.DeviceSettingsRequestMessage) {
                        sendDeviceSettings(getAddress());
                    }
                }

                // Re-armed after every non-null message, including types not handled above. The
                // null case breaks out first and arms no ping.
                schedulePing();
            }
        }
    }

    /**
     * Sends one handshake requesting DEVICE_SETTINGS, then the settings message, and returns.
     * setDevice must be called before the thread starts, as sendDeviceSettings does.
     */
    class SendingDeviceSettingsChannel extends ChannelToKitchenDisplayServer {
        private DBKitchenDisplayDevice mDevice;

        public void setDevice(DBKitchenDisplayDevice device) {
            mDevice = device;
        }

        SendingDeviceSettingsChannel(String serverAddress, CommunicationProtocol protocol) {
            super(serverAddress, protocol);
        }

        @Override
        protected void performCommunication() throws Exception {
            int companyId = UserSession.getInstance().getCurrentCompanyId();
            KitchenDisplayProtocol.HandshakeMessage handshakeMessage = new KitchenDisplayProtocol.HandshakeMessage(companyId);
            handshakeMessage.setRequest(KitchenDisplayProtocol.HandshakeMessage.Request.DEVICE_SETTINGS);
            sendMessage(handshakeMessage);

            sendMessage(new KitchenDisplayProtocol.DeviceSettingsMessage(mDevice));
        }
    }
}
