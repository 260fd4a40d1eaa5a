/*
 * Client side of local network sync, run as a lazily created singleton on top of SocketClient.
 * `searchForServer` finds a server address on a background thread and stores it in Settings; every
 * channel later reads that address, and the stored port, when it opens its socket.
 * `reopenGettingUpdatesCommunication` keeps one long-lived channel that broadcasts each message
 * the server pushes. The other public operations each start a short-lived channel on a new thread
 * to send entity changes, ask for an order lock or unlock, or request a list. Results go out as
 * broadcast intents through `postIntent` and as Callback calls posted to the main queue handler,
 * with the shared socket setup and error reporting kept in ChannelToLocalSyncServer.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync;

import android.content.Intent;
import android.text.TextUtils;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.Sockets.CommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.SocketClient;
import com.velmeren.isskit.Helpers.Sockets.SocketProtocolChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalSyncClient
extends SocketClient {
    // ---------------------
    // Singleton implementation
    // ---------------------
    private static LocalSyncClient sInstance;
    /**
     * Synchronized so that two threads making the first call at the same time still end up sharing
     * one instance.
     */
    public static synchronized LocalSyncClient getInstance() {
        if (sInstance == null) {
            sInstance = new LocalSyncClient();
        }
        return sInstance;
    }

    public static final String TAG = "LocalSyncClient";

    // ---------------------
    // Broadcast notifications
    // ---------------------
    public static final String LOCAL_SYNC_CLIENT_ERROR = "LOCAL_SYNC_CLIENT_ERROR";
    /**
     * Intent actions posted through `postIntent`; a search posts DID_START first and then exactly
     * one of SUCCEEDED or FAILED.
     */
    public static final String LOCAL_SYNC_CLIENT_DID_START_SEARCH_FOR_SERVER = "LOCAL_SYNC_CLIENT_DID_START_SEARCH_FOR_SERVER";
    public static final String LOCAL_SYNC_CLIENT_SEARCH_FOR_SERVER_SUCCEEDED = "LOCAL_SYNC_CLIENT_SEARCH_FOR_SERVER_SUCCEEDED";
    public static final String LOCAL_SYNC_CLIENT_SEARCH_FOR_SERVER_FAILED = "LOCAL_SYNC_CLIENT_SEARCH_FOR_SERVER_FAILED";
    public static final String LOCAL_SYNC_CLIENT_TEST_CONNECTION_SUCCEEDED = "LOCAL_SYNC_CLIENT_TEST_CONNECTION_SUCCEEDED";
    public static final String LOCAL_SYNC_CLIENT_TEST_CONNECTION_FAILED = "LOCAL_SYNC_CLIENT_TEST_CONNECTION_FAILED";

    /** Sent by the getting updates channel when a list of updates from the local sync server has been received */
    public static final String LOCAL_SYNC_CLIENT_UPDATES_DID_RECEIVE = "LOCAL_SYNC_CLIENT_UPDATES_DID_RECEIVE";
    /**
     * Posted by the getting-updates channel from its onConnect and onDisconnect overrides, so
     * listeners can track whether the pull connection is up.
     */
    public static final String LOCAL_SYNC_CLIENT_PULL_UPDATES_DID_START = "LOCAL_SYNC_CLIENT_PULL_UPDATES_DID_START";
    public static final String LOCAL_SYNC_CLIENT_PULL_UPDATES_DID_END = "LOCAL_SYNC_CLIENT_PULL_UPDATES_DID_END";
    /**
     * The single long-lived pull channel and its thread; both stay null until the first reopen and
     * are replaced on each later reopen.
     */
    private GettingUpdatesChannel mGettingUpdatesChannel;
    private Thread mGettingUpdatesThread;

    /**
     * Settings key for the rescan preference; a device that never set it reads true.
     */
    private static final String RESCAN_NETWORK_ON_ERROR_KEY = "RESCAN_NETWORK_ON_ERROR_KEY";

    @Override
    protected int getPort() {
        // Read on every call, so a changed port setting applies to the next socket opened, not to
        // connections already open.
        return Settings.getInt(LocalSyncServer.PORT_KEY, LocalSyncServer.DEFAULT_PORT);
    }

    @Override
    public String getServerAddress() {
        // Null until a search has stored an address under this key.
        return Settings.getString(LocalSyncServer.IP_ADDRESS_KEY, null);
    }

    // ---------------------
    // Server search
    // ---------------------

    public void searchForServer() {
        // Without a callback, the outcome reaches callers only through the search broadcasts.
        searchForServer(null);
    }

    /**
     * The search runs on a fresh thread because it blocks. The callback, when given, is posted to
     * the main queue, so it runs on that queue and not on the search thread.
     */
    public void searchForServer(final Callback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                postIntent(new Intent(LOCAL_SYNC_CLIENT_DID_START_SEARCH_FOR_SERVER));
                // A null result is the only failure signal here; failure is reported with a
                // localized "not found" message.
                final String serverAddressFound = searchForServerAddress();
                if (serverAddressFound == null) {
                    postIntent(new Intent(LOCAL_SYNC_CLIENT_SEARCH_FOR_SERVER_FAILED));
                    final String message = LocalizationManager.getString(R.string.local_sync_server_not_found);
                    if (callback != null) {
                        getMainQueueHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(new Exception(message));
                            }
                        });
                    }
                } else {
                    // The address is saved before SUCCEEDED is broadcast, so listeners, and any
                    // channel opened in response, already see the new host in Settings when
                    // createSocket reads it.
                    Settings.putString(LocalSyncServer.IP_ADDRESS_KEY, serverAddressFound);
                    postIntent(new Intent(LOCAL_SYNC_CLIENT_SEARCH_FOR_SERVER_SUCCEEDED));
                    if (callback != null) {
                        getMainQueueHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(serverAddressFound);
                            }
                        });
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * False both before the first reopen and after the channel has closed; the field itself is
     * never cleared, so this relies on isClosed.
     */
    public boolean isWaitingForUpdatesFromServer() {
        return mGettingUpdatesChannel != null && !mGettingUpdatesChannel.isClosed();
    }

    /**
     * Stopping first tears down the previous channel and thread before the fields are overwritten;
     * otherwise the old connection would keep running with no reference left to stop it.
     */
    public void reopenGettingUpdatesCommunication() {
        stop();
        boolean isWalkIn = Settings.isAppConfig(Settings.APP_CONFIG_WALKIN_DISPLAY);
        LocalSyncProtocol protocol = new LocalSyncProtocol();
        // The walk-in display config swaps in a channel that opens with a handshake instead of the
        // ListOfServerObjects request; both then run the same read loop.
        mGettingUpdatesChannel = isWalkIn ? new WalkInClientChannel(protocol) : new GettingUpdatesChannel(protocol);
        mGettingUpdatesThread = new Thread(mGettingUpdatesChannel);
        mGettingUpdatesThread.setName(String.format("%s getting updates", isWalkIn ? "Walk-In client" : "Local sync client"));
        mGettingUpdatesThread.start();
    }

    @Override
    public void stop() {
        // The base client is stopped first, then the pull channel is disconnected and its thread
        // interrupted, which ends a read loop that may be blocked on the socket.
        super.stop();
        if (mGettingUpdatesChannel != null) {
            mGettingUpdatesChannel.disconnect();
        }
        if (mGettingUpdatesThread != null) {
            mGettingUpdatesThread.interrupt();
        }
    }

    // ---------------------
    // Sending Updates
    // ---------------------

    public void sendUpdatesToServer(SyncableEntity entity) {
        sendUpdatesToServer(entity, null);
    }

    /**
     * Each call opens its own connection on its own thread, and the list always holds just this
     * one entity.
     */
    public void sendUpdatesToServer(SyncableEntity entity, Callback callback) {
        SendingUpdatesChannel channel = new SendingUpdatesChannel(new LocalSyncProtocol());
        channel.getEntityList().add(entity);
        channel.setCallback(callback);

        Thread thread = new Thread(channel);
        thread.setName("Local sync sending updates");
        thread.start();
    }

    // ---------------------
    // Lock / Unlock Order
    // ---------------------
    public void setOrderLock(Long orderMid, boolean locked, String deviceName, Callback callback) {
        // The lock request and its callback are set on a new channel, which runs on its own
        // thread; the outcome arrives through the callback on the main queue.
        OrderLockChannel channel = new OrderLockChannel(new LocalSyncProtocol());
        channel.setOrderMid(orderMid);
        channel.setLocked(locked);
        channel.setDeviceName(deviceName);
        channel.setCallback(callback);

        Thread thread = new Thread(channel);
        thread.setName("Local sync sending order lock request");
        thread.start();
    }

    // ---------------------
    // Wait time
    // ---------------------

    public void requestCheckInWaitTime(List<DBWalkInCustomer> customerList) {
        // Each customer is turned into a JSON object from its map form, and the request data is
        // the array's string form, e.g. two customers give "[{...},{...}]".
        JSONArray customerArray = new JSONArray();
        for (DBWalkInCustomer customer : customerList) {

            customerArray.put(new JSONObject(customer.toMapRepresentation()));
        }

        // No callback is set on this channel, so a received list is not passed to anyone here;
        // failures still produce the LOCAL_SYNC_CLIENT_ERROR broadcast.
        RequestEntityListChannel channel = new RequestEntityListChannel(new LocalSyncProtocol());
        channel.setRequest(LocalSyncProtocol.HelloMessage.Request.EmployeeWaitTime);
        channel.setRequestParam(customerArray.toString());

        Thread thread = new Thread(channel);
        thread.setName("Local sync getting employee wait time");
        thread.start();
    }

    // ---------------------
    // Appointments
    // ---------------------

    public void requestAppointmentsForCustomers(List<DBCustomer> customerList, Callback<List<DBBooking>> callback) {
        // Customer ids are joined with commas, e.g. customers 4 and 9 give the parameter "4,9".
        String coma = ",";
        String customerIds = ListHelper.join(customerList, coma, new ListHelper.ItemDelegate<DBCustomer, Object>() {
            @Override
            public Object getItem(DBCustomer item) {
                return item.id;
            }
        });

        // An empty id string means no connection is made. The callback gets an empty list at once
        // on the calling thread, unlike the channel path, which posts to the main queue.
        if (TextUtils.isEmpty(customerIds)) {
            if (callback != null) {
                callback.onSuccess(new ArrayList<DBBooking>());
            }
            return;
        }

        RequestEntityListChannel channel = new RequestEntityListChannel(new LocalSyncProtocol());
        channel.setRequest(LocalSyncProtocol.HelloMessage.Request.CheckForCustomersAppointments);
        channel.setCallback(callback);
        channel.setRequestParam(customerIds);

        Thread thread = new Thread(channel);
        thread.setName("Local sync getting customer's appointments");
        thread.start();
    }

    /**
     * Getting updates channel - connects to local sync server and waits for updates from it
     */
    private class GettingUpdatesChannel
    extends ChannelToLocalSyncServer {
        GettingUpdatesChannel(CommunicationProtocol protocol) {
            super(protocol);
        }

        @Override
        protected void performCommunication() throws Exception {
            // The opening message decides what the server sends; subclasses override it to change
            // only that step.
            sendFistMessage();
            // Blocks on each read; every non-null message triggers a broadcast without extras, and
            // a null read ends the loop.
            while (readMessage() != null) {
                postIntent(new Intent(LOCAL_SYNC_CLIENT_UPDATES_DID_RECEIVE));
            }
            // Only reached once readMessage returns null; the channel then returns from
            // performCommunication.
            logMessage("Received invalid message from server!");
        }

        protected void sendFistMessage() throws Exception {
            LocalSyncProtocol.HelloMessage helloMessage = new LocalSyncProtocol.HelloMessage();
            helloMessage.setRequest(LocalSyncProtocol.HelloMessage.Request.ListOfServerObjects);
            sendMessage(helloMessage);
        }

        @Override
        protected void onConnect() {
            super.onConnect();
            postIntent(new Intent(LOCAL_SYNC_CLIENT_PULL_UPDATES_DID_START));
        }

        @Override
        protected void onDisconnect() {
            super.onDisconnect();
            postIntent(new Intent(LOCAL_SYNC_CLIENT_PULL_UPDATES_DID_END));
        }
    }

    private class WalkInClientChannel
    extends GettingUpdatesChannel {
        WalkInClientChannel(CommunicationProtocol protocol) {
            super(protocol);
        }

        @Override
        protected void sendFistMessage() throws Exception {
            // A bare handshake replaces the ListOfServerObjects hello for walk-in displays.
            sendMessage(new LocalSyncProtocol.HandshakeMessage());
        }
    }

    /**
     * Sending updates channel - sends entity list to the local sync server only
     */
    private class SendingUpdatesChannel
    extends ChannelToLocalSyncServer {
        SendingUpdatesChannel(CommunicationProtocol protocol) {
            super(protocol);
        }

        /**
         * Filled by the caller through getEntityList before the thread starts; this thread only
         * reads it afterwards.
         */
        private List<SyncableEntity> mEntityList = new ArrayList<>();

        List<SyncableEntity> getEntityList() {
            return mEntityList;
        }

        public void setEntityList(List<SyncableEntity> entityList) {
            mEntityList = entityList;
        }

        @Override
        protected void performCommunication() throws Exception {
            LocalSyncProtocol.HelloMessage helloMessage = new LocalSyncProtocol.HelloMessage();
            helloMessage.setRequest(LocalSyncProtocol.HelloMessage.Request.ChangesFromClient);
            sendMessage(helloMessage);
            List<SyncableEntity> list = getEntityList();
            // The ChangesFromClient hello is always sent, but the entity message only when the
            // list is not empty; no reply is read.
            if (list.size() > 0) {
                sendMessage(LocalSyncProtocol.createMessageForEntityList(list));
            }
        }
    }

    /**
     * Order lock channel - asks the local sync server to lock or unlock an order
     */
    private class OrderLockChannel
    extends ChannelToLocalSyncServer {
        /**
         * Order id and lock direction set before the thread starts; locked defaults to false,
         * which means unlock.
         */
        Long orderMid;
        boolean locked = false;
        private String mDeviceName;

        OrderLockChannel(CommunicationProtocol protocol) {
            super(protocol);
        }

        public Long getOrderMid() {
            return orderMid;
        }

        public String getDeviceName() {
            return mDeviceName;
        }

        public void setOrderMid(Long orderMid) {
            this.orderMid = orderMid;
        }

        public boolean isLocked() {
            return locked;
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        public void setDeviceName(String deviceName) {
            mDeviceName = deviceName;
        }

        @Override
        protected void performCommunication() throws Exception {
            final Long orderMid = getOrderMid();

            String operationName = isLocked() ? "lock" : "unlock";
            logMessage(String.format("Order %s %s operation request started on client", orderMid, operationName));

            LocalSyncProtocol.HelloMessage helloMessage = new LocalSyncProtocol.HelloMessage();
            // The operation is chosen by the request type, with the order id and device name
            // carried as the "mid" and "device" JSON fields.
            helloMessage.setRequest(isLocked() ? LocalSyncProtocol.HelloMessage.Request.OrderLock : LocalSyncProtocol.HelloMessage.Request.OrderUnlock);
            JSONObject dataJson = new JSONObject();
            dataJson.put("mid", orderMid);
            dataJson.put("device", getDeviceName());
            helloMessage.setData(dataJson);
            sendMessage(helloMessage);

            // The reply is cast directly, so a null reply or a message of another type throws here
            // instead of reaching either callback branch below.
            final LocalSyncProtocol.OrderLockResponseMessage responseMessage = (LocalSyncProtocol.OrderLockResponseMessage)readMessage();
            if (responseMessage.isLockAllowed()) {
                logMessage(String.format("Order %s %s operation permitted by server", orderMid, operationName));

                if (!isLocked()) {
                    //If the server allows us to unlock the order, we should delete it from the local database as well.
                    DBEntityLock orderLock = DBEntityLock.getLockInfoForEntity(orderMid);
                    // A missing local lock record is skipped, so an unlock for an order with no
                    // local lock still succeeds.
                    if (orderLock != null) {
                        logMessage(String.format("Marking the lock for %s as deleted locally...", orderMid));

                        orderLock.markAsDeleted();
                        // Saves only the lock row itself, with its deleted mark, and no related
                        // records.
                        orderLock.saveWithoutRelations();
                    }
                }

                if (getCallback() != null) {
                    getMainQueueHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The success value is the order id taken from the server's reply, not
                            // the id that was sent.
                            getCallback().onSuccess(responseMessage.getOrderMid());
                        }
                    });
                }
            } else {

                // The server's rejection text becomes the message of the Exception handed to the
                // callback.
                final String responseString = responseMessage.getMessage();

                logMessage(String.format("Order %s %s operation rejected by server: %s", orderMid, operationName, responseString));

                if (getCallback() != null) {
                    getMainQueueHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            getCallback().onError(new Exception(responseString));
                        }
                    });
                }
            }

        }
    }

    /**
     * Request entity list channel - sends a request to the local sync server and returns the received object list
     */
    private class RequestEntityListChannel
    extends ChannelToLocalSyncServer {
        /**
         * Request type sent in the hello; it must be set before the thread starts, as the two
         * callers do.
         */
        LocalSyncProtocol.HelloMessage.Request mRequest = null;

        public LocalSyncProtocol.HelloMessage.Request getRequest() {
            return mRequest;
        }

        /**
         * Data sent with the hello; both callers in this class pass a String (a JSON array or a
         * comma-joined id list).
         */
        Object mRequestParam = null;

        RequestEntityListChannel(CommunicationProtocol protocol) {
            super(protocol);
        }

        public void setRequest(LocalSyncProtocol.HelloMessage.Request request) {
            mRequest = request;
        }

        public Object getRequestParam() {
            return mRequestParam;
        }

        public void setRequestParam(Object requestParam) {
            mRequestParam = requestParam;
        }
        @Override
        protected void performCommunication() throws Exception {
            LocalSyncProtocol.HelloMessage helloMessage = new LocalSyncProtocol.HelloMessage();
            helloMessage.setRequest(getRequest());
            helloMessage.setData(getRequestParam());
            sendMessage(helloMessage);
            CommunicationProtocol.Message message = readMessage();
            // Only an ObjectListMessage reply reaches the callback; any other message ends the
            // channel with no callback and no error.
            if (message instanceof LocalSyncProtocol.ObjectListMessage) {
                final LocalSyncProtocol.ObjectListMessage objectListMessage = (LocalSyncProtocol.ObjectListMessage)message;
                if (getCallback() != null) {
                    getMainQueueHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            getCallback().onSuccess(objectListMessage.getObjectListReplaced());
                        }
                    });
                }
            }
        }
    }

    /**
     * Abstract channel to local sync server
     */
    abstract class ChannelToLocalSyncServer
    extends SocketProtocolChannel {

        /**
         * Optional callback shared by all channel types; every use checks for null and posts to
         * the main queue.
         */
        private Callback mCallback;

        public Callback getCallback() {
            return mCallback;
        }

        public void setCallback(Callback callback) {
            mCallback = callback;
        }

        ChannelToLocalSyncServer(CommunicationProtocol protocol) {
            // No socket is passed in; the connection is built later in createSocket.
            super(null, protocol);
        }

        @Override
        protected Socket createSocket() throws Exception {
            int port = getPort();
            // The host is read on every connect rather than cached, so a new address saved by a
            // search applies to the next channel.
            String host = Settings.getString(LocalSyncServer.IP_ADDRESS_KEY, null);
            if (TextUtils.isEmpty(host)) {
                throw new Exception("Local sync server address is invalid");
            }

            InetAddress inetAddress = InetAddress.getByName(host);
            InetSocketAddress address = new InetSocketAddress(inetAddress, port);

            Socket socket = new Socket();

            socket.setKeepAlive(true);
            // With a 10 s read timeout, any blocking read throws SocketTimeoutException after 10 s
            // without data, and this also applies to the long-lived pull channel; the connect
            // attempt itself is capped at 10 s too.
            socket.setSoTimeout(10000);
            socket.connect(address, 10000);
            return socket;
        }

        @Override
        public LocalSyncProtocol getProtocol() {
            // The cast holds because every channel in this class is constructed with a new
            // LocalSyncProtocol.
            return (LocalSyncProtocol)super.getProtocol();
        }

        @Override
        protected void onError(Exception exception) {
            super.onError(exception);
            // Each failure is logged to analytics with the exception message and then broadcast
            // with the exception under the "error" extra, before any callback is notified.
            DeviceManager.recordAnalyticsEvent("local_sync_client_error", exception.getMessage());
            Intent intent = new Intent(LOCAL_SYNC_CLIENT_ERROR);
            intent.putExtra("error", exception);
            postIntent(intent);
            if (getCallback() != null) {
                // Like the success paths, the error callback is posted to the main queue.
                final Exception error = exception;
                getMainQueueHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        getCallback().onError(error);
                    }
                });
            }
        }
    }

    /**
     * Defaults to true when the key has never been written.
     */
    public static boolean shouldRescanNetworkOnError() {
        return Settings.getBool(RESCAN_NETWORK_ON_ERROR_KEY, true);
    }

    /**
     * Persists the flag under RESCAN_NETWORK_ON_ERROR_KEY, so it survives restarts and is read
     * back by shouldRescanNetworkOnError.
     */
    public static void setShouldRescanNetworkOnError(boolean flag) {
        Settings.putBool(RESCAN_NETWORK_ON_ERROR_KEY, flag);
    }
}
