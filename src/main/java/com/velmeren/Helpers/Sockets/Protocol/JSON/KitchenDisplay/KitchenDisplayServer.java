/*
 * Runs a singleton socket server for kitchen display clients, started only in checkout-capable
 * configurations when the current display is enabled. Each accepted socket becomes a
 * ChannelToClient bound to a stored device, which is found or created by remote address. The
 * channel reads a handshake and then either takes one device settings message or registers itself
 * in the shared channel-to-thread map and loops sending messages. Other code reaches a channel
 * only by setting flags or queueing OrderInfo under the channel's monitor and calling notify. A
 * ping every 5 seconds wakes each loop to send at least a keep-alive.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay;

import android.content.Intent;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.Log;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Modules.KitchenDisplay.Order.OrderInfo;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.CommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.SocketProtocolChannel;
import com.velmeren.isskit.Helpers.Sockets.SocketServer;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class KitchenDisplayServer extends SocketServer {
    public static final String KITCHEN_DISPLAY_SERVER_DID_START = "KITCHEN_DISPLAY_SERVER_DID_START";
    public static final String KITCHEN_DISPLAY_SERVER_DID_STOP = "KITCHEN_DISPLAY_SERVER_DID_STOP";
    private static KitchenDisplayServer sInstance;
    /**
     * Maps each registered channel to the thread running its loop, so that thread can be
     * interrupted when the channel is replaced or the server stops. It is only touched inside
     * synchronized server methods.
     */
    private Map<ChannelToClient, Thread> mClientChannelsThreadMap = new ArrayMap<>();
    private Runnable mPingRunnable = new Runnable() {
        @Override
        public void run() {
            KitchenDisplayServer.this.ping();
        }
    };
    /**
     * The no-argument Handler constructor binds to the looper of the thread that first builds the
     * singleton, so ping runs there.
     */
    private Handler mPingHandler = new Handler();

    /**
     * The method and the inner block both lock the class object, so only one instance is ever
     * created.
     */
    public static synchronized KitchenDisplayServer getInstance() {
        KitchenDisplayServer kitchenDisplayServer;
        synchronized (KitchenDisplayServer.class) {
            if (sInstance == null) {
                sInstance = new KitchenDisplayServer();
            }
            kitchenDisplayServer = sInstance;
        }
        return kitchenDisplayServer;
    }

    // Wakes every client channel and reschedules itself every 5 seconds
    private synchronized void ping() {
        Iterator<Map.Entry<ChannelToClient, Thread>> it = this.mClientChannelsThreadMap.entrySet().iterator();
        while (it.hasNext()) {
            ChannelToClient key = it.next().getKey();
            synchronized (key) {
                // notify must be called while holding the channel's monitor. It wakes the loop
                // blocked in wait, so that loop sends a handshake even when nothing changed.
                key.notify();
            }
        }
        this.mPingHandler.postDelayed(this.mPingRunnable, 5000L);
    }

    @Override
    protected int getPort() {
        return DBKitchenDisplay.getServerPort();
    }

    @Override
    protected SocketProtocolChannel createClientChannel(Socket socket) {
        // Looks up the stored device by the client's IP address, creating and saving one on first
        // contact, so each channel always has a device.
        String hostAddress = socket.getInetAddress().getHostAddress();
        DBKitchenDisplayDevice deviceWithAddress = DBKitchenDisplayDevice.getDeviceWithAddress(hostAddress);
        if (deviceWithAddress == null) {
            deviceWithAddress = new DBKitchenDisplayDevice(hostAddress);
            deviceWithAddress.saveWithoutRelations();
        }
        return new ChannelToClient(socket, new KitchenDisplayProtocol(), deviceWithAddress);
    }

    @Override
    protected Intent getServerDidStartIntent() {
        return new Intent(KITCHEN_DISPLAY_SERVER_DID_START);
    }

    @Override
    protected Intent getServerDidStopIntent() {
        return new Intent(KITCHEN_DISPLAY_SERVER_DID_STOP);
    }

    /**
     * Lists only registered channels. A connection that opened with a DEVICE_SETTINGS handshake
     * never registers, so it isn't included.
     */
    public synchronized List<DBKitchenDisplayDevice> getConnectedDevices() {
        ArrayList<DBKitchenDisplayDevice> devices = new ArrayList<>();
        Iterator<Map.Entry<ChannelToClient, Thread>> it = this.mClientChannelsThreadMap.entrySet().iterator();
        while (it.hasNext()) {
            devices.add(it.next().getKey().getDevice());
        }
        return devices;
    }

    @Override
    public void start() {
        // Does nothing outside checkout-capable configurations, and only logs when there is no
        // current display or it is disabled. Otherwise it starts the socket server and the first
        // ping, which then reschedules itself.
        if (!Settings.isCheckoutCapableAppConfig()) {
            return;
        }
        DBKitchenDisplay currentDisplay = DBKitchenDisplay.currentDisplay();
        if (currentDisplay == null) {
            Log.e("KitchenDisplSrv start", "No current DBKitchenDisplay instance");
        } else if (!currentDisplay.isEnabled) {
            Log.e("KitchenDisplSrv start", "Kitchen display is not enabled for the company");
        } else {
            super.start();
            ping();
        }
    }

    @Override
    public void stop() {
        // The ping is cancelled first so it stops notifying channels that are being torn down.
        // Then every channel is disconnected and its thread interrupted before the base server
        // stops.
        this.mPingHandler.removeCallbacks(this.mPingRunnable);
        finishAllCommunicationToClients();
        super.stop();
    }

    /**
     * Called from the channel's own thread after an ORDER_LIST handshake. Any earlier channel with
     * an equal device is disconnected and its thread interrupted, so a reconnecting display
     * replaces its stale connection; that old entry stays in the map until it is unregistered.
     */
    private synchronized void registerClientChannel(ChannelToClient channelToClient, Thread thread) {
        LogManager.logWithPrefix(this, "Registered client channel: %s", channelToClient);
        Iterator<Map.Entry<ChannelToClient, Thread>> it = this.mClientChannelsThreadMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ChannelToClient, Thread> next = it.next();
            ChannelToClient key = next.getKey();
            Thread value = next.getValue();
            if (Objects.equals(key.getDevice(), channelToClient.getDevice())) {
                key.disconnect();
                value.interrupt();
            }
        }
        this.mClientChannelsThreadMap.put(channelToClient, thread);
    }

    private synchronized void unregisterClientChannel(ChannelToClient channelToClient) {
        // Interrupting only when an entry was actually removed makes a second call for the same
        // channel a no-op.
        Thread removed = this.mClientChannelsThreadMap.remove(channelToClient);
        if (removed != null) {
            LogManager.logWithPrefix(this, "Unregistered client channel: %s", channelToClient);
            removed.interrupt();
        }
    }

    private synchronized void finishAllCommunicationToClients() {
        Iterator<Map.Entry<ChannelToClient, Thread>> it = this.mClientChannelsThreadMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ChannelToClient, Thread> next = it.next();
            ChannelToClient key = next.getKey();
            Thread value = next.getValue();
            key.disconnect();
            value.interrupt();
        }
        // Clearing the map after the loop means later onDisconnect calls find nothing to remove
        // and interrupt no thread a second time.
        this.mClientChannelsThreadMap.clear();
    }

    /**
     * Linear scan by device equality. Returns the first match, or null when the device has no
     * registered channel.
     */
    private synchronized ChannelToClient getClientChannelForDevice(DBKitchenDisplayDevice device) {
        for (Map.Entry<ChannelToClient, Thread> entry : this.mClientChannelsThreadMap.entrySet()) {
            ChannelToClient key = entry.getKey();
            if (Objects.equals(key.getDevice(), device)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Sets the flag and wakes the loop, which then sends a DeviceSettingsRequestMessage. An
     * unconnected device is ignored.
     */
    public synchronized void requestClientDeviceSettings(DBKitchenDisplayDevice device) {
        ChannelToClient clientChannelForDevice = getClientChannelForDevice(device);
        if (clientChannelForDevice == null) {
            return;
        }
        synchronized (clientChannelForDevice) {
            clientChannelForDevice.setShouldRequestDeviceSettings(true);
            clientChannelForDevice.notify();
        }
    }

    /**
     * Flags every channel to resend company and device settings on its next wake. Skipped while
     * the server is not running.
     */
    public synchronized void notifyClientsSettingsDidChange() {
        if (!isRunning()) {
            return;
        }
        for (ChannelToClient channelToClient : this.mClientChannelsThreadMap.keySet()) {
            synchronized (channelToClient) {
                channelToClient.setShouldSendSettings(true);
                channelToClient.notify();
            }
        }
    }

    public synchronized void notifyClientDeviceSettingsDidChange(DBKitchenDisplayDevice device) {
        ChannelToClient clientChannelForDevice = getClientChannelForDevice(device);
        if (clientChannelForDevice == null) {
            return;
        }
        synchronized (clientChannelForDevice) {
            clientChannelForDevice.setShouldSendSettings(true);
            clientChannelForDevice.notify();
        }
    }

    public synchronized void notifyClientsAboutUpdate(DBOrder order, boolean forcedUpdate) throws Exception {
        notifyClientsAboutUpdate(order, order.getItems(), forcedUpdate);
    }

    /**
     * Builds a separate OrderInfo for each enabled device, since its content depends on the
     * device. An IllegalStateException skips just that device, and queued changes wait for the
     * next wake, so several updates can go out in one OrderListMessage.
     */
    public synchronized void notifyClientsAboutUpdate(DBOrder order, List<DBOrderItem> list, boolean forcedUpdate) throws Exception {
        for (Map.Entry<ChannelToClient, Thread> entry : this.mClientChannelsThreadMap.entrySet()) {
            ChannelToClient key = entry.getKey();
            DBKitchenDisplayDevice device = key.getDevice();
            if (device.enabled) {
                try {
                    OrderInfo orderInfo = new OrderInfo(order, list, device);
                    orderInfo.setForcedUpdate(forcedUpdate);
                    synchronized (key) {
                        key.accumulatedChanges.add(orderInfo);
                        key.notify();
                    }
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }

    public synchronized void notifyClientsAboutUpdate(DBOrder order) throws Exception {
        notifyClientsAboutUpdate(order, false);
    }

    class ChannelToClient extends SocketProtocolChannel {
        /**
         * Holds OrderInfo objects waiting for the next send. notifyClientsAboutUpdate adds to it
         * and the loop drains it, both under this channel's monitor.
         */
        public List<OrderInfo> accumulatedChanges = new ArrayList<>();
        private DBKitchenDisplayDevice mDevice;
        boolean mShouldRequestDeviceSettings = false;
        boolean mShouldSendSettings = false;

        public ChannelToClient(Socket socket, CommunicationProtocol communicationProtocol, DBKitchenDisplayDevice device) {
            super(socket, communicationProtocol);
            this.mDevice = device;
        }

        public boolean shouldSendSettings() {
            return this.mShouldSendSettings;
        }

        public void setShouldSendSettings(boolean shouldSendSettings) {
            this.mShouldSendSettings = shouldSendSettings;
        }

        public boolean shouldRequestDeviceSettings() {
            return this.mShouldRequestDeviceSettings;
        }

        public void setShouldRequestDeviceSettings(boolean shouldRequestDeviceSettings) {
            this.mShouldRequestDeviceSettings = shouldRequestDeviceSettings;
        }

        @Override
        public KitchenDisplayProtocol getProtocol() {
            return (KitchenDisplayProtocol) super.getProtocol();
        }

        public DBKitchenDisplayDevice getDevice() {
            return this.mDevice;
        }

        /**
         * Ignores null, so a device settings message that produced no device keeps the device
         * chosen at connect time.
         */
        public void setDevice(DBKitchenDisplayDevice device) {
            if (device != null) {
                this.mDevice = device;
            }
        }

        @Override
        protected void performCommunication() throws Exception {
            // The first message decides the connection's role; null or non-handshake input throws
            // and ends the connection.
            CommunicationProtocol.Message message = readMessage();
            if (message != null) {
                if (!(message instanceof KitchenDisplayProtocol.HandshakeMessage)) {
                    logMessage("Client's first message is not a handshake");
                    throw new Exception("Client's first message is not a handshake");
                } else if (((KitchenDisplayProtocol.HandshakeMessage) message).getRequest() == KitchenDisplayProtocol.HandshakeMessage.Request.DEVICE_SETTINGS) {
                    // A DEVICE_SETTINGS handshake must be followed by a device settings message,
                    // and the cast throws ClassCastException if anything else arrives. getDevice
                    // is still null if processData hasn't yet run on the main looper, and
                    // setDevice then keeps the current device.
                    KitchenDisplayProtocol.DeviceSettingsMessage deviceSettingsMessage = (KitchenDisplayProtocol.DeviceSettingsMessage) readMessage();
                    if (deviceSettingsMessage != null) {
                        setDevice(deviceSettingsMessage.getDevice());
                        return;
                    }
                    return;
                } else {
                    // Registering before the first sends means notifications from other threads
                    // reach this channel from now on. The first burst sends the company, asks for
                    // device settings and sends an order list with no entries.
                    KitchenDisplayServer.this.registerClientChannel(this, Thread.currentThread());
                    sendMessage(new KitchenDisplayProtocol.SettingsMessage(DBCompany.currentCompany(), null));
                    sendMessage(new KitchenDisplayProtocol.DeviceSettingsRequestMessage());
                    sendMessage(new KitchenDisplayProtocol.OrderListMessage());
                    // Sends pending changes, or a handshake as keep-alive, each time the channel is notified
                    while (true) {
                        synchronized (this) {
                            if (shouldSendSettings()) {
                                // Settings sent here include this channel's device, unlike the
                                // first settings message, which carries only the company.
                                sendMessage(new KitchenDisplayProtocol.SettingsMessage(DBCompany.currentCompany(), getDevice()));
                                this.mShouldSendSettings = false;
                            }
                            if (shouldRequestDeviceSettings()) {
                                sendMessage(new KitchenDisplayProtocol.DeviceSettingsRequestMessage());
                                this.mShouldRequestDeviceSettings = false;
                            }
                            // notifyClientsAboutUpdate needs this monitor to queue changes, so it
                            // blocks until wait releases it, and the list is never cleared while
                            // another thread is adding.
                            if (this.accumulatedChanges.size() > 0) {
                                sendMessage(new KitchenDisplayProtocol.OrderListMessage(this.accumulatedChanges));
                                this.accumulatedChanges.clear();
                            } else {
                                sendMessage(new KitchenDisplayProtocol.HandshakeMessage());
                            }
                            Log.v("SocketCommunication", "Waiting for order change...");
                            // wait releases the monitor until a notify arrives from ping, a
                            // settings change or an order update. An interrupt throws
                            // InterruptedException out of performCommunication, ending the loop.
                            wait();
                            Log.v("SocketCommunication", "Data did change");
                        }
                    }
                }
            } else {
                logMessage("Received invalid message from client!");
                throw new Exception("Received invalid message from client!");
            }
        }

        @Override
        protected void onDisconnect() {
            // Removes this channel from the map and interrupts its thread. A channel that never
            // registered is left alone.
            KitchenDisplayServer.this.unregisterClientChannel(this);
        }
    }
}
