/*
 * Runs a single TCP server on the register device that keeps local client devices in sync with
 * walk-in check-ins, on-hold orders, order locks, restaurant tables and walk-in settings. Each
 * accepted socket gets a ChannelToClient, and the client's first message decides what the channel
 * does. A handled HelloMessage is answered once and the channel ends. A HandshakeMessage makes a
 * settings client. A hello request that is not handled falls through to an order client.
 * Long-lived channels are registered with their thread in a shared map, and the notify methods
 * copy data-change broadcasts and client uploads into each channel's accumulators. The channel's
 * loop wakes on notify() or at every heartbeat and sends them. Query results for check-ins,
 * on-hold orders, tables and sub-contact form fields are cached in static fields and dropped when
 * matching changes reach a channel.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.CommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.SocketProtocolChannel;
import com.velmeren.isskit.Helpers.Sockets.SocketServer;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalSyncServer extends SocketServer {
    /**
     * Used when Settings holds no value under PORT_KEY; see getPort.
     */
    public static final int DEFAULT_PORT = 44000;
    public static final String PORT_KEY = "LOCAL_SYNC_SERVER_PORT_KEY";

    public static final String IP_ADDRESS_KEY = "LOCAL_SYNC_SERVER_IP_ADDRESS_KEY";
    public static final String SERVER_DID_START = "LOCAL_SYNC_SERVER_DID_START";
    public static final String SERVER_DID_STOP = "LOCAL_SYNC_SERVER_DID_STOP";
    public static final String SETTINGS_DID_CHANGE = "WALK_IN_SETTINGS_DID_CHANGE";

    /**
     * Longest time a channel's loop waits before waking. A heartbeat goes out on every wake, so
     * frequent notifications also produce more frequent heartbeats.
     */
    public static final int HEART_BEAT_SEND_INTERVAL = 3000; // milliseconds
    /**
     * Window used by getOrdersOnHoldCache: only on-hold orders created within this many hours
     * before the query are loaded.
     */
    public static final int ON_HOLD_ORDERS_ACTUALITY_PERIOD = 24; // hours

    private static LocalSyncServer sInstance;

    /**
     * Maps every long-lived channel to the thread running its loop. ArrayMap is not synchronized,
     * so every access here goes through synchronized methods of the singleton and holds its
     * monitor.
     */
    private static Map<ChannelToClient, Thread> mClientChannelsThreadMap = new ArrayMap<>();

    /**
     * Lazily loaded query results shared by all channels. Null means the next read reloads them
     * from the database; the getters fill them, and start or addChangedObjects set them back to
     * null.
     */
    private static List<SyncableEntity> mCheckInsDescriptionCache;
    private static List<SyncableEntity> mOrdersOnHoldCache;
    private static List<SyncableEntity> mRestaurantTablesCache;
    private static List<DBFormFieldSettings> mSubContactFormFieldsCache;

    /**
     * Static guard, so observeBroadcasts registers or unregisters the receivers only when the
     * requested state differs from the current one.
     */
    private static boolean mIsObservingBroadcasts = false;

    /**
     * Synchronized on the class, so concurrent first calls cannot create two servers.
     */
    public static synchronized LocalSyncServer getInstance() {
        if (sInstance == null) {
            sInstance = new LocalSyncServer();
        }
        return sInstance;
    }

    @Override
    protected int getPort() {
        // Example: with nothing stored under PORT_KEY, the server listens on 44000.
        return Settings.getInt(PORT_KEY, DEFAULT_PORT);
    }

    @Override
    protected SocketProtocolChannel createClientChannel(Socket clientSocket) {
        // Every accepted socket gets a fresh LocalSyncProtocol, and the cast in
        // ChannelToClient.getProtocol relies on this.
        return new ChannelToClient(clientSocket, new LocalSyncProtocol());
    }

    @Override
    protected Intent getServerDidStartIntent() {
        return new Intent(SERVER_DID_START);
    }

    @Override
    protected Intent getServerDidStopIntent() {
        return new Intent(SERVER_DID_STOP);
    }

    @Override
    public void start() {
        if (!Settings.isRegisterAppConfig()) {
            return;  // The local sync server should only work in register app config
        }

        // Clears cached results so the first client after a start reloads them. This runs before
        // the company check, so it happens even when the start is then aborted.
        setCheckInsDescriptionCache(null);
        setOrdersOnHoldCache(null);
        setSubContactFormFieldsCache(null);
        // Without a current company the base server is not started and no receivers are
        // registered.
        if (DBCompany.currentCompany() == null) {
            LogManager.log("Starting local sync server failed: No current company");
            return;
        }
        super.start();
        // Receivers are registered only after super.start(), so change broadcasts are observed
        // only for a started server.
        observeBroadcasts(true);
    }

    private void observeBroadcasts(boolean observe) {
        if (mIsObservingBroadcasts == observe) {
            return;
        }

        mIsObservingBroadcasts = observe;

        // One receiver handles all five walk-in related change events and tells them apart by
        // intent action; form field settings changes get a receiver of their own.
        BroadcastManager.observeBroadcasts(observe, mWalkInRelatedDataChanged,
                SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                SyncableEntity.getDataDidChangeEventName(DBWalkIn.class),
                SyncableEntity.getDataDidChangeEventName(DBProductService.class),
                SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
                SyncableEntity.getDataDidChangeEventName(DBEmployeeSchedule.class)
        );

        BroadcastManager.observeBroadcast(observe,
                SyncableEntity.getDataDidChangeEventName(DBFormFieldSettings.class),
                mFormFieldsSettingsDataChanged);
    }

    @Override
    public void stop() {
        // Receivers are removed first, so no broadcast queues new changes while channels are being
        // torn down. Then every channel is disconnected and its thread interrupted, and only then
        // does the base server stop.
        observeBroadcasts(false);
        finishAllCommunicationToClients();
        super.stop();
    }

    /**
     * Returns check-ins whose checkInDate is at or after the start of the current day, compared in
     * epoch milliseconds. Runs under the server monitor, so concurrent channels load the list
     * once. The cached list is reused until a DBWalkInCustomer change reaches a channel or the
     * server starts.
     */
    private synchronized List<SyncableEntity> getCheckInsFullListCache() {
        if (mCheckInsDescriptionCache != null) {
            return mCheckInsDescriptionCache;
        }

        Date currentDate = DateUtil.beginningOfDay(DateUtil.now());
        mCheckInsDescriptionCache = new Select()
                .from(DBWalkInCustomer.class)
                .where("checkInDate >= ?", currentDate.getTime())
                .execute();
        return mCheckInsDescriptionCache;
    }

    private synchronized void setCheckInsDescriptionCache(List<SyncableEntity> cache) {
        mCheckInsDescriptionCache = cache;
    }

    /**
     * Loads orders with isOnHold set whose createdOn lies within the last
     * ON_HOLD_ORDERS_ACTUALITY_PERIOD hours. For example, a query at 15:00 uses a cutoff of 15:00
     * on the previous day. The list stays cached until a DBOrder change reaches a channel or the
     * server starts.
     */
    private synchronized List<SyncableEntity> getOrdersOnHoldCache() {
        if (mOrdersOnHoldCache != null) {
            return mOrdersOnHoldCache;
        }

        Date someTimeAgo = DateUtil.addHoursToDate(DateUtil.now(), -ON_HOLD_ORDERS_ACTUALITY_PERIOD);
        mOrdersOnHoldCache = new Select()
                .from(DBOrder.class)
                .where("isOnHold = 1")
                .and("createdOn >= ?", someTimeAgo.getTime())
                .execute();
        return mOrdersOnHoldCache;
    }

    private synchronized void setOrdersOnHoldCache(List<SyncableEntity> cache) {
        mOrdersOnHoldCache = cache;
    }

    /**
     * Loads restaurant objects whose tableType equals the Table type id. The list is cached until
     * a DBRestaurantObject change reaches a channel.
     */
    private synchronized List<SyncableEntity> getRestaurantTablesCache() {
        if (mRestaurantTablesCache != null) {
            return mRestaurantTablesCache;
        }

        mRestaurantTablesCache = new Select()
                .from(DBRestaurantObject.class)
                .where("tableType = ?", DBRestaurantObject.Type.Table.getId())
                .execute();
        return mRestaurantTablesCache;
    }

    private void setRestaurantTablesCache(List<SyncableEntity> restaurantTablesCache) {
        mRestaurantTablesCache = restaurantTablesCache;
    }

    /**
     * With no current walk-in, or with sub-contacts disabled, the cache becomes an empty list, so
     * callers can test isEmpty without a null check. Otherwise it loads non-deleted form field
     * settings that match either the entity value or the SubContacts descriptor id.
     */
    private static List<DBFormFieldSettings> getSubContactFormFieldsCache() {
        if (mSubContactFormFieldsCache != null) {
            return mSubContactFormFieldsCache;
        }

        DBWalkIn walkIn = DBWalkIn.currentWalkIn();
        if (walkIn == null || !walkIn.enableSubContact) {
            mSubContactFormFieldsCache = new ArrayList<>();
        } else {
            mSubContactFormFieldsCache = new Select()
                    .from(DBFormFieldSettings.class)
                    .where("isDeleted = 0")
                    .and("(entity = ? OR fieldSettingDescriptorId = ?)",
                            3,
                            DBFormFieldSettings.CustomerFormField.SubContacts.getDescriptorId(0))
                    .execute();
        }

        return mSubContactFormFieldsCache;
    }

    private static void setSubContactFormFieldsCache(List<DBFormFieldSettings> cache) {
        mSubContactFormFieldsCache = cache;
    }

    /**
     * Called only from performCommunication for channels that stay open. One-shot hello requests
     * never enter the map and never receive broadcasts.
     */
    private synchronized void registerClientChannel(ChannelToClient channel, Thread thread) {
        LogManager.logWithPrefix(this, "Registered client channel: %s", channel);
        mClientChannelsThreadMap.put(channel, thread);
    }

    private synchronized void unregisterClientChannel(ChannelToClient channel) {
        // remove returns null for a channel that was never registered or was already removed, so
        // such a channel is neither logged nor interrupted.
        Thread thread = mClientChannelsThreadMap.remove(channel);
        if (thread != null) {
            LogManager.logWithPrefix(this, "Unregistered client channel: %s", channel);
            thread.interrupt();
        }
    }

    /**
     * Interrupting each thread ends a loop blocked in wait() with an InterruptedException. The map
     * is emptied afterwards, so later notifications reach no channel.
     */
    private synchronized void finishAllCommunicationToClients() {
        for (Map.Entry<ChannelToClient, Thread> entry : mClientChannelsThreadMap.entrySet()) {
            ChannelToClient channel = entry.getKey();
            Thread thread = entry.getValue();

            channel.disconnect();
            thread.interrupt();
        }
        mClientChannelsThreadMap.clear();
    }

    /**
     * Applies a lock or unlock request for the order with this mobileId. With an existing lock,
     * locking again from the same device is ignored, locking from another device throws and names
     * the holder, and unlocking marks the lock deleted without comparing device names. With no
     * lock, a finalized order fails the request, unlocking is ignored, and locking creates a new
     * lock. Any saved lock is broadcast to all channels.
     */
    synchronized void setOrderLock(Long orderMobileId, boolean on, String deviceName) throws Exception {
        DBEntityLock lock = DBEntityLock.getLockInfoForEntity(orderMobileId);
        if (lock != null) {
            if (on) {
                String lockDeviceName = lock.getDeviceName();
                if (!lockDeviceName.equals(deviceName)) {
                    throw new Exception(String.format(Locale.US, "Order %d is already locked on device: '%s'", orderMobileId, lockDeviceName));
                }
                LogManager.log("Repeated request to lock object %s from device %s, ignoring...", orderMobileId, deviceName);
                return;
            }
            lock.markAsDeleted();
        } else {
            DBOrder order = SyncableEntity.findByField(DBOrder.class, "mobileId", orderMobileId);
            // This check runs for unlock requests too. The finalized order is pushed to every
            // channel before the exception, so clients receive its current state even though the
            // request fails.
            if (order != null && order.isFinalized()) {
                notifyClientsAboutUpdate(order);
                throw new Exception(String.format(Locale.US, "Order %d already finalized", orderMobileId));
            }

            if (!on) {
                LogManager.log("Repeated request to unlock object %s from device %s, ignoring...", orderMobileId, deviceName);
                return;
            }
            lock = new DBEntityLock(orderMobileId, deviceName);
        }
        // Saves either the new lock or the one just marked deleted; clients receive it in both
        // cases through lockAccumulatedChanges.
        lock.saveWithoutRelations();
        notifyClientsAboutUpdate(lock);
    }

    /**
     * Stores the value on every channel and replaces any value not yet sent. notify() wakes the
     * channel's wait early, so the value goes out now instead of at the next heartbeat. The server
     * monitor is always taken before each channel monitor.
     */
    synchronized void notifyClientsAboutQueueWaitTimeUpdate(long queueTime) {
        for (Map.Entry<ChannelToClient, Thread> entry : mClientChannelsThreadMap.entrySet()) {
            ChannelToClient channel = entry.getKey();
            synchronized (channel) {
                channel.setQueueWaitTime(queueTime);
                channel.notify();
            }
        }
    }

    synchronized void notifyClientsAboutUpdate(SyncableEntity entity) {
        // Null entities are dropped here, for example when there is no current company or walk-in.
        if (entity == null) return;
        notifyClientsAboutUpdate(Collections.singletonList(entity));
    }

    /**
     * Queues the changes on every registered channel while holding that channel's monitor, the
     * same monitor its loop waits on, then wakes the loop. A null or empty list is ignored, such
     * as the null returned by a loader for a disabled feature.
     */
    private synchronized void notifyClientsAboutUpdate(List<? extends SyncableEntity> changes) {
        if (changes == null || changes.isEmpty()) {
            return;
        }

        for (Map.Entry<ChannelToClient, Thread> entry : mClientChannelsThreadMap.entrySet()) {
            ChannelToClient channel = entry.getKey();
            synchronized (channel) {
                channel.addChangedObjects(changes);
                channel.notify();
            }
        }
    }

    /**
     * Only raises each channel's flag; the loop then sends a settings delta. Does nothing when the
     * server is not running.
     */
    public synchronized void notifyClientsSettingsDidChange() {
        if (!isRunning()) {
            return;
        }

        for (Map.Entry<ChannelToClient, Thread> entry : mClientChannelsThreadMap.entrySet()) {
            ChannelToClient channel = entry.getKey();
            synchronized (channel) {
                channel.setWalkInSettingsUpdated(true);
                channel.notify();
            }
        }
    }

    /**
     * Company and walk-in changes are pushed even when there is no current walk-in. Services,
     * employees and schedules need one, and they reload the whole current set rather than only the
     * changed rows.
     */
    private BroadcastReceiver mWalkInRelatedDataChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) return;

            if (action.equals(SyncableEntity.getDataDidChangeEventName(DBCompany.class))) {
                notifyClientsAboutUpdate(DBCompany.currentCompany());
            }

            DBWalkIn walkIn = DBWalkIn.currentWalkIn();
            if (action.equals(SyncableEntity.getDataDidChangeEventName(DBWalkIn.class))) {
                notifyClientsAboutUpdate(walkIn);
            }

            if (walkIn == null) return;

            if (action.equals(SyncableEntity.getDataDidChangeEventName(DBProductService.class))) {
                notifyClientsAboutUpdate(loadWalkInServices(walkIn));
            }

            if (action.equals(SyncableEntity.getDataDidChangeEventName(DBEmployee.class))) {
                notifyClientsAboutUpdate(loadWalkInEmployees(walkIn));
            }

            if (action.equals(SyncableEntity.getDataDidChangeEventName(DBEmployeeSchedule.class))) {
                notifyClientsAboutUpdate(loadWalkInSchedules(walkIn));
            }
        }
    };

    /**
     * Drops the sub-contact cache and reloads it before pushing, so channels that connect later
     * read the same list. An empty result queues nothing.
     */
    private BroadcastReceiver mFormFieldsSettingsDataChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setSubContactFormFieldsCache(null);
            notifyClientsAboutUpdate(getSubContactFormFieldsCache());
        }
    };

    /**
     * Returns null when services are disabled on the walk-in. notifyClientsAboutUpdate ignores the
     * null and SettingsMessage receives it as-is. Otherwise returns current services that have no
     * rmptProductTypeId.
     */
    private List<DBProductService> loadWalkInServices(DBWalkIn walkIn) {
        if (!walkIn.enableService) return null;

        return DBProductService
                .getCurrentServicesSelection()
                .and("rmptProductTypeId is NULL")
                .execute();
    }

    /**
     * Null when service providers are disabled, the same rule as loadWalkInServices.
     */
    private List<DBEmployee> loadWalkInEmployees(DBWalkIn walkIn) {
        if (!walkIn.enableServiceProvider) return null;

        return DBEmployee.getSalesPersons();
    }

    /**
     * Schedules for the current day only; null when service providers are disabled.
     */
    private List<DBEmployeeSchedule> loadWalkInSchedules(DBWalkIn walkIn) {
        if (!walkIn.enableServiceProvider) return null;

        return DBEmployeeSchedule.schedulesForDay(DateUtil.now());
    }

    /**
     * One connected client. Notifier threads write its accumulators, company, settings flag and
     * queue time, and its own loop reads and clears them. Both sides do this while holding this
     * object's monitor.
     */
    private class ChannelToClient extends SocketProtocolChannel {
        private final List<SyncableEntity> checkInAccumulatedChanges = new ArrayList<>();
        private final List<SyncableEntity> orderAccumulatedChanges = new ArrayList<>();
        /**
         * Holds only the latest changed company; each new change replaces the earlier one.
         */
        private DBCompany companyChanges;
        private final List<SyncableEntity> lockAccumulatedChanges = new ArrayList<>();
        private final List<SyncableEntity> subContactFormChanges = new ArrayList<>();
        final List<SyncableEntity> restaurantTablesAccumulatedChanges = new ArrayList<>();
        private final List<DBEmployee> employeesAccumulatedChanges = new ArrayList<>();
        private final List<DBEmployeeSchedule> schedulesAccumulatedChanges = new ArrayList<>();
        private final List<DBProductService> servicesAccumulatedChanges = new ArrayList<>();
        private boolean mSettingsUpdated = false;
        /**
         * Null means no update is pending. The boxed type lets a wait time of zero still be sent.
         */
        private Long queueWaitTimeChanges;

        public boolean isSettingsUpdated() {
            return mSettingsUpdated;
        }

        public void setWalkInSettingsUpdated(boolean walkInSettingsUpdated) {
            mSettingsUpdated = walkInSettingsUpdated;
        }

        void setQueueWaitTime(long queueWaitTime) {
            queueWaitTimeChanges = queueWaitTime;
        }

        ChannelToClient(Socket socket, CommunicationProtocol protocol) {
            super(socket, protocol);
        }

        /**
         * Sorts each changed object into the list for its type. Because cache invalidation happens
         * here, a change clears the shared cache once for every registered channel. Company,
         * walk-in, employee, schedule and service changes also raise the settings flag, so the
         * loop sends a settings delta.
         */
        void addChangedObjects(List<? extends SyncableEntity> changedObjects) {
            for (SyncableEntity object : changedObjects) {
                if (object instanceof DBWalkInCustomer) {
                    checkInAccumulatedChanges.add(object);
                    setCheckInsDescriptionCache(null);
                }
                if (object instanceof DBOrder) {
                    orderAccumulatedChanges.add(object);
                    setOrdersOnHoldCache(null);
                }
                if (object instanceof DBCompany) {
                    companyChanges = (DBCompany)object;
                    setWalkInSettingsUpdated(true);
                }
                if (object instanceof DBWalkIn) {
                    // The walk-in itself is not stored, because sendWalkInSettingsMessage reads
                    // the current walk-in again when it sends.
                    setWalkInSettingsUpdated(true);
                }
                if (object instanceof DBEmployee) {
                    employeesAccumulatedChanges.add((DBEmployee)object);
                    setWalkInSettingsUpdated(true);
                }
                if (object instanceof DBEmployeeSchedule) {
                    schedulesAccumulatedChanges.add((DBEmployeeSchedule)object);
                    setWalkInSettingsUpdated(true);
                }
                if (object instanceof DBProductService) {
                    servicesAccumulatedChanges.add((DBProductService)object);
                    setWalkInSettingsUpdated(true);
                }
                if (object instanceof DBRestaurantObject) {
                    restaurantTablesAccumulatedChanges.add(object);
                    setRestaurantTablesCache(null);
                }
                if (object instanceof DBEntityLock) {
                    lockAccumulatedChanges.add(object);
                }
                if (object instanceof DBFormFieldSettings) {
                    subContactFormChanges.add(object);
                }
            }
        }

        @Override
        public LocalSyncProtocol getProtocol() {
            // createClientChannel always builds channels with a LocalSyncProtocol, so this cast
            // holds.
            return (LocalSyncProtocol) super.getProtocol();
        }

        @Override
        protected void performCommunication() throws Exception {
            boolean clientRegistered = false;
            CommunicationProtocol.Message helloMessage = readMessage();
            if (helloMessage == null) {
                Log.v("SocketCommunication", "Client didn't send a correct helloMessage");
                throw new Exception("Client didn't send a correct helloMessage");
            }

            if (helloMessage instanceof LocalSyncProtocol.HelloMessage) {
                clientRegistered = processHelloMessage((LocalSyncProtocol.HelloMessage)helloMessage);
                if (clientRegistered) return;
            } else if (helloMessage instanceof LocalSyncProtocol.HandshakeMessage) {
                clientRegistered = true;
            } else {
                Log.v("SocketCommunication", "Client's first message is unknown type");
                throw new Exception("Client's first message is unknown type");
            }

            // Registered before the initial snapshots are sent, so changes arriving in the
            // meantime are queued and delivered by the loop.
            registerClientChannel(this, Thread.currentThread());

            if (clientRegistered) {
                // Settings clients get a full settings snapshot, including the session key and
                // current user, plus sub-contact form fields when any exist.
                sendWalkInSettingsMessage(true);
                List<DBFormFieldSettings> subContactFormFields = LocalSyncServer.getSubContactFormFieldsCache();
                if (!subContactFormFields.isEmpty()) {
                    sendMessage(new LocalSyncProtocol.SubContactFormFieldsMessage(subContactFormFields));
                }

            } else {
                // Order clients start from all entity locks, the on-hold orders and the restaurant
                // tables.
                List<DBEntityLock> locks = DBEntityLock.getEntityLocks();
                sendMessage(new LocalSyncProtocol.EntityLockListMessage(locks));
                List<SyncableEntity> ordersOnHold = LocalSyncServer.this.getOrdersOnHoldCache();
                sendMessage(new LocalSyncProtocol.OrderOnHoldListMessage(ordersOnHold));
                List<SyncableEntity> restaurantTables = LocalSyncServer.this.getRestaurantTablesCache();
                sendMessage(new LocalSyncProtocol.RestaurantTablesListMessage(restaurantTables));
            }

            // Both kinds of client get today's check-ins.
            List<SyncableEntity> checkInList = getCheckInsFullListCache();
            sendMessage(new LocalSyncProtocol.CheckInListMessage(checkInList));

            // start listening for updates from the main channel-to-client (so Sync Server can notify it)
            while (true) {
                synchronized (this) {
                    // Waits on this channel's monitor, releasing it, until a notifier calls
                    // notify() or the heartbeat interval passes. The loop has no exit and ends
                    // only through an exception, such as InterruptedException or a failed send.
                    ChannelToClient.this.wait(HEART_BEAT_SEND_INTERVAL);
                    sendHeartBeat();

                    sendChanges(LocalSyncProtocol.CheckInListMessage.class, checkInAccumulatedChanges);

                    if (clientRegistered) {
                        sendChanges(LocalSyncProtocol.SubContactFormFieldsMessage.class, subContactFormChanges);
                        // Sends only what changed since the last send, then lowers the flag.
                        if (isSettingsUpdated()) {
                            sendWalkInSettingsMessage(false);
                            setWalkInSettingsUpdated(false);
                        }
                        if (queueWaitTimeChanges != null) {
                            sendMessage(new LocalSyncProtocol.QueueWaitTimeMessage(queueWaitTimeChanges.longValue(), null));
                            // Cleared after sending, so the same value is not sent again on the
                            // next wake.
                            queueWaitTimeChanges = null;
                        }
                    } else {
                        // Order clients receive order, lock and table changes instead of settings
                        // updates.
                        sendChanges(LocalSyncProtocol.OrderOnHoldListMessage.class, orderAccumulatedChanges);
                        sendChanges(LocalSyncProtocol.EntityLockListMessage.class, lockAccumulatedChanges);
                        sendChanges(LocalSyncProtocol.RestaurantTablesListMessage.class, restaurantTablesAccumulatedChanges);
                    }
                }
            }
        }

        /**
         * With send true, builds a full snapshot: the current company, freshly loaded lists, the
         * session key and the current user. With send false, builds a delta: the last changed
         * company or null, and copies of the accumulated lists, each null when empty. The copies
         * are taken before the accumulators are cleared, so the message keeps its contents.
         * Nothing is sent without a current walk-in.
         */
        private void sendWalkInSettingsMessage(boolean send) throws Exception {
            DBWalkIn walkIn = DBWalkIn.currentWalkIn();
            if (walkIn == null) return;

            DBCompany company;
            List<DBEmployee> employees;
            List<DBProductService> services;
            List<DBEmployeeSchedule> schedules;

            if (send) {
                company = DBCompany.currentCompany();
                employees = loadWalkInEmployees(walkIn);
                services = loadWalkInServices(walkIn);
                schedules = loadWalkInSchedules(walkIn);
            } else {
                company = companyChanges;
                companyChanges = null;

                employees = employeesAccumulatedChanges.isEmpty() ? null : new ArrayList<>(employeesAccumulatedChanges);
                services = servicesAccumulatedChanges.isEmpty() ? null : new ArrayList<>(servicesAccumulatedChanges);
                schedules = schedulesAccumulatedChanges.isEmpty() ? null : new ArrayList<>(schedulesAccumulatedChanges);

                employeesAccumulatedChanges.clear();
                servicesAccumulatedChanges.clear();
                schedulesAccumulatedChanges.clear();
            }

            sendMessage(new LocalSyncProtocol.SettingsMessage(company, walkIn,
                    send ? UserSession.getInstance().getSessionKey() : null,
                    send ? DBEmployee.getCurrentUser() : null,
                    employees, schedules, services));
        }

        private void sendChanges(Class<? extends LocalSyncProtocol.ObjectListMessage> messageType,
                                 List<SyncableEntity> objectsToUpdate) throws Exception {
            boolean hasChanges = objectsToUpdate.size() > 0;
            if (hasChanges) {
                // The message is built by reflection from its class, so every message type passed
                // here must declare a constructor taking a single List. The list is cleared only
                // after sendMessage returns.
                sendMessage(messageType.getDeclaredConstructor(List.class).newInstance(objectsToUpdate));
                objectsToUpdate.clear();
            }
        }

        /**
         * Returns true when the request was answered and the channel should end. A request type
         * not matched by the switch returns false.
         */
        private boolean processHelloMessage(LocalSyncProtocol.HelloMessage helloMessage) throws Exception {
            Log.v("SocketCommunication", "Got from client " + helloMessage);
            LocalSyncProtocol.HelloMessage.Request request = helloMessage.getRequest();
            Object data = helloMessage.getData();

            switch (request) {
                case OrderLock:
                case OrderUnlock:
                    return processOrderLockRequest(data, request == LocalSyncProtocol.HelloMessage.Request.OrderLock);
                case ChangesFromClient:
                    // Synchronizing on the class lets only one channel at a time read its
                    // follow-up list and broadcast it. The list arrives as a second message after
                    // the hello and is pushed to all registered channels. This channel is not
                    // registered, so it receives none of it.
                    synchronized (ChannelToClient.class) {
                        LocalSyncProtocol.ObjectListMessage message = (LocalSyncProtocol.ObjectListMessage) readMessage();
                        List<SyncableEntity> changedObjects = message.getObjectListReplaced();
                        if (changedObjects.size() > 0) {
                            notifyClientsAboutUpdate(changedObjects);
                        }
                    }
                    return true;
                case CheckForCustomersAppointments:
                    return processCustomersAppointmentsRequest(data);
                case EmployeeWaitTime:
                    return processEmployeeWaitTimeRequest(data);
            }
            return false;
        }

        private boolean processEmployeeWaitTimeRequest(Object data) throws Exception {
            // The data must be a String holding a JSON array of check-ins. Each element is mapped
            // onto a new DBWalkInCustomer, which is never saved.
            if (!(data instanceof String)) {
                Log.v("SocketCommunication", "Check-in's data in message is not a JsonObject");
                throw new Exception("Check-in's data in message is not a JsonObject");
            }

            JSONArray checkInsJson = new JSONArray((String)data);

            List<DBWalkInCustomer> customers = new ArrayList<>();
            for (int i = 0; i < checkInsJson.length(); ++i) {
                JSONObject checkInJson = checkInsJson.getJSONObject(i);
                DBWalkInCustomer customer = new DBWalkInCustomer();
                customer.mapPropertyValuesFromJSON(checkInJson);
                customers.add(customer);
            }

            Pair<Long, Map<DBWalkInCustomer, Long>> waitTimes = DBWalkInCustomer.getWaitTime(customers);
            Long queueWaitTime = waitTimes.first;
            Map<DBWalkInCustomer, Long> employeeWaitTime = waitTimes.second;

            // Per-customer wait times are re-keyed by the customer's mobileId as a string, so an
            // entry for mobileId 42 with 600 becomes "42" mapped to 600. The map stays null when
            // getWaitTime returns none.
            Map<String, Long> map = null;
            if (employeeWaitTime != null) {
                map = new HashMap<>();
                for (Map.Entry<DBWalkInCustomer, Long> entry : employeeWaitTime.entrySet()) {
                    map.put(String.valueOf(entry.getKey().mobileId), entry.getValue());
                }
            }

            sendMessage(new LocalSyncProtocol.QueueWaitTimeMessage(queueWaitTime.longValue(), map));

            return true;
        }

        /**
         * The data must be a JSONObject holding mid, the order mobileId, and device, the device
         * name. A missing key throws before the try and fails the channel. Failures inside
         * setOrderLock are instead reported to the client as an unsuccessful response.
         */
        private boolean processOrderLockRequest(Object data, boolean lockOrder) throws Exception {
            if (!(data instanceof JSONObject)) {
                Log.v("SocketCommunication", "Client's data in message is not a JsonObject");
                throw new Exception("Client's data in message is not a JsonObject");
            }

            JSONObject lockJson = (JSONObject)data;
            Long orderMobileId = lockJson.getLong("mid");
            String deviceName = lockJson.getString("device");
            LocalSyncProtocol.OrderLockResponseMessage response;
            try {
                setOrderLock(orderMobileId, lockOrder, deviceName);
                response = new LocalSyncProtocol.OrderLockResponseMessage(orderMobileId, true, "Order has been locked successfully");
            } catch (Exception ex) {
                response = new LocalSyncProtocol.OrderLockResponseMessage(orderMobileId, false, "Order lock procedure failed: " + ex.getMessage());
            }
            sendMessage(response);
            return true;
        }

        private boolean processCustomersAppointmentsRequest(Object data) throws Exception {
            if (!(data instanceof String)) {
                Log.v("SocketCommunication", "Customer ids in message params are invalid");
                throw new Exception("Customer ids in message params are invalid");
            }

            String customerIds = (String) data;
            if (TextUtils.isEmpty(customerIds)) {
                Log.v("SocketCommunication", "Customer ids in message is empty");
                throw new Exception("Customer ids in message is empty");
            }
            // Only numeric ids are put into the query
            List<Long> customerIdList = new ArrayList<>();
            // Each comma-separated piece is trimmed and parsed as a long, so "12, 7" becomes IN
            // (12,7). Any non-numeric piece throws NumberFormatException before the query is
            // built.
            for (String customerId : customerIds.split(",")) {
                customerIdList.add(Long.parseLong(customerId.trim()));
            }
            // Only bookings with one of these statuses are returned.
            List<Integer> statusIDs = Arrays.asList(
                    DBBooking.BookingStatus.NotCheckedIn.getId(),
                    DBBooking.BookingStatus.Confirmed.getId(),
                    DBBooking.BookingStatus.NotConfirmed.getId(),
                    DBBooking.BookingStatus.LeftMessage.getId(),
                    DBBooking.BookingStatus.NoShow.getId()
            );
            // Selects today's bookings for the given customers. The subquery keeps, for each
            // oneServiceUId, only rows whose isLastPart equals the smallest isLastPart among rows
            // sharing that id.
            List<DBBooking> bookings = DBBooking
                    .bookingsInRangeSelection(DateUtil.beginningOfDay(), DateUtil.endOfDay(), false)
                    .and(String.format("DBBooking.customerId IN (%s)", TextUtils.join(",", customerIdList)))
                    .and(String.format("DBBooking.statusId IN (%s)", ListHelper.join(statusIDs)))
                    .and("isLastPart = (SELECT MIN(isLastPart) from DBBooking b where b.oneServiceUId = DBBooking.oneServiceUId)")
                    .execute();

            sendMessage(new LocalSyncProtocol.CheckAppointmentsResponseMessage(bookings));

            return true;
        }

        @Override
        protected void onDisconnect() {
            // Removes this channel from the server map and interrupts its thread. A channel that
            // never registered is left alone.
            LocalSyncServer.this.unregisterClientChannel(this);
        }

        @Override
        protected void onError(Exception ex) {
            // Keeps the base error handling and also records the exception message as an analytics
            // event.
            super.onError(ex);
            DeviceManager.recordAnalyticsEvent("local_sync_server_error", ex.getMessage());
        }
    }
}
