package com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * Process-wide singleton that decides whether this device acts as the LocalSync server or forwards
 * to a client connection, and batches entity broadcasts.
 */
public class LocalSyncManager {
    private static final LocalSyncManager sInstance = new LocalSyncManager();
    public static synchronized LocalSyncManager getInstance() {
        return sInstance;
    }

    public static final String ENABLE_LOCAL_SYNC = "ENABLE_LOCAL_SYNC";
    public static final String NEED_TO_RESTORE_NETWORK_KEY = "NEED_TO_RESTORE_NETWORK_KEY_2";
    public static final String DEVICE_ROLE_KEY = "DEVICE_ROLE_KEY";

    public static final String RECONNECT_START = "RECONNECT_START";
    public static final String RECONNECT_FAIL = "RECONNECT_FAIL";

    public static final int BROADCASTING_INTERVAL = 1000; //1 second.

    private boolean mSearchingForServer = false;
    private LinkedHashSet<SyncableEntity> mEntityHashSet = new LinkedHashSet<>();
    private final Handler mBroadcastTimer = new Handler();

    public static void setup() {
        getInstance();
    }

    public static boolean isLocalSyncEnabled() {
        return Settings.getBool(ENABLE_LOCAL_SYNC);
    }

    public static void setLocalSyncEnabled(boolean enabled) {
        Settings.putBool(ENABLE_LOCAL_SYNC, enabled);
    }

    public boolean isSearchingForServer() {
        return mSearchingForServer;
    }

    public void setSearchingForServer(boolean searching) {
        mSearchingForServer = searching;
    }

    /**
     * Send all entities to all connected clients with a little delay
     *
     * @param entity entity to broadcast to all connected devices
     */
    public void broadcastEntity(SyncableEntity entity) {
        if (!isLocalSyncEnabled()) {
            return;
        }

        synchronized (this) {
            // The set drops duplicate adds of the same entity within one batch and keeps the order
            // in which they were first added.
            mEntityHashSet.add(entity);
        }
        // Each new entity restarts the one second timer, so a burst of updates goes out as one
        // batch only after a full quiet second; a steady stream keeps postponing delivery.
        mBroadcastTimer.removeCallbacksAndMessages(null);
        mBroadcastTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Same monitor as the add above, so entities added during delivery wait for the
                // next batch instead of being cleared unsent.
                synchronized (LocalSyncManager.this) {
                    for (SyncableEntity entity : mEntityHashSet) {
                        if (isServerRunning()) {
                            LocalSyncServer.getInstance().notifyClientsAboutUpdate(entity);
                        } else if (LocalSyncClient.getInstance().isWaitingForUpdatesFromServer()) {
                            // Forward the update to the local server
                            LocalSyncClient.getInstance().sendUpdatesToServer(entity);
                        }
                    }
                    // Entities are dropped even if neither role was active, so updates made while
                    // disconnected are never resent from here.
                    mEntityHashSet.clear();
                }
            }
        }, BROADCASTING_INTERVAL);
    }

    public void setQueueWaitTime(long timeInMinutes) {
        if (isServerRunning()) {
            LocalSyncServer.getInstance().notifyClientsAboutQueueWaitTimeUpdate(timeInMinutes);
        }
    }

    /**
     * Locks or unlocks an Order with specified ID across the connected devices
     *
     * @param orderId Order ID
     * @param shouldLock true to lock the order, false to unlock it
     * @param onCompleted called when the operation succeeds or fails
     */
    public void setOrderLock(final Long orderId, boolean shouldLock, final Callback onCompleted) {
        if (!isLocalSyncEnabled()) {
            // Locking is not needed when the feature is disabled,
            // so report success to keep the callers' logic intact.
            if (onCompleted != null) {
                onCompleted.onSuccess(null);
            }

            return;
        }

        final String operationName = shouldLock ? "lock" : "unlock";
        final String deviceName = ICDevice.getDeviceName();

        LogManager.log("Order %d requested to %s", orderId, operationName);

        DBEntityLock entityLock = DBEntityLock.getLockInfoForEntity(orderId);
        // Relocking an order this device already holds succeeds locally without asking the server;
        // an unlock always goes through the network path.
        if (entityLock != null && shouldLock && entityLock.isOwnedByThisDevice()) {
            LogManager.log("Order %d %s operation allowed as it was originally locked on this device (%s)",
                           orderId, operationName, entityLock.getDeviceName());

            if (onCompleted != null) {
                onCompleted.onSuccess(null);
            }

            return;
        }

        if (isServerRunning()) {
            try {
                LocalSyncServer.getInstance().setOrderLock(orderId, shouldLock, deviceName);
                LogManager.log("Order %d %s operation succeeded", orderId, operationName);

                if (onCompleted != null) {
                    // Success passes the order id here, while the disabled and already-owned paths
                    // pass null.
                    onCompleted.onSuccess(orderId);
                }
            } catch (Exception e) {
                LogManager.log("Order %d %s operation failed: %s", orderId, operationName, e.getMessage());
                if (onCompleted != null) {
                    onCompleted.onError(e);
                }
            }
        } else {
            // With no server role and no live client connection the request fails instead of
            // locking locally, so an order cannot be locked while devices are out of touch.
            if (LocalSyncClient.getInstance().isWaitingForUpdatesFromServer()) {
                // Clients send lock/unlock requests to the server
                LocalSyncClient.getInstance().setOrderLock(orderId, shouldLock, deviceName, onCompleted);
            } else {
                String error = String.format(Locale.US, "Order %d %s operation is not allowed as communication between the devices is not restored yet",
                                             orderId, operationName);
                LogManager.log(error);

                if (onCompleted != null) {
                    onCompleted.onError(new Exception(error));
                }
            }
        }
    }

    /**
     * Gets name of the device locking an order with specified id
     *
     * @param orderId order entity id
     * @return device name
     */
    public String getOrderLockDeviceName(Long orderId) {
        DBEntityLock entityLock = DBEntityLock.getLockInfoForEntity(orderId);
        // Empty means no lock or a lock held by this device; a foreign lock yields that device's
        // name.
        return entityLock != null
                ? entityLock.isOwnedByThisDevice() ? "" : entityLock.getDeviceName()
                : "";
    }

    /**
     * Checks if order with specified id can be resumed on this device
     *
     * @param orderId order id to check
     * @return true if order can be resumed
     */
    public boolean canResumeOrder(Long orderId) {
        return TextUtils.isEmpty(getOrderLockDeviceName(orderId));
    }

    private boolean isServerRunning() {
        return LocalSyncServer.getInstance().isRunning();
    }

    /**
     * Checks if one of the LocalSync roles active for this device.
     *
     * @return true if either the LocalSyncServer or LocalSyncClient should be running on this device
     */
    public static boolean isActive() {
        return getInstance().isServerRunning() || LocalSyncClient.getInstance().isWaitingForUpdatesFromServer();
    }

    /**
     * Checks if the local device is set as Server role
     * @return true if we should start LocalSyncServer on this device
     */
    public static boolean isServer() {
        int deviceRole = Settings.getInt(DEVICE_ROLE_KEY);
        // The stored int indexes the enum directly: 0 is Server, 1 is Client. Any other stored
        // value throws ArrayIndexOutOfBoundsException.
        return DeviceRole.values()[deviceRole] == DeviceRole.Server;
    }

    public enum DeviceRole {
        Server(R.string.server),
        Client(R.string.client);

        DeviceRole(int resId) {
            // Description is resolved once when the enum class loads, so it keeps the language
            // active at that moment.
            mDescription = LocalizationManager.getString(resId);
        }

        private String mDescription;

        @Override
        public String toString() {
            return mDescription;
        }
    }

    /**
     * Restores connection between LocalSyncServer and LocalSyncClient devices.
     */
    public void restoreNetwork() {
        // Only a device that is enabled and configured as Server starts the server; every other
        // case falls to the client path, even when local sync is disabled.
        if (isLocalSyncEnabled() && isServer()) {
            if (!isServerRunning()) {
                LocalSyncServer.getInstance().start();
            }
        } else {
            if (LocalSyncClient.shouldRescanNetworkOnError()) {
                // Guards against overlapping scans; the flag is cleared only by onServerFound or
                // the scan error callback.
                if (isSearchingForServer()) {
                    return;
                }

                setSearchingForServer(true);
                scanNetworkForServer();
            } else {
                startReconnectingToServer();
            }
        }
    }

    /**
     * Test connectivity to the Server if running on Client
     * or succeed immediately if running on the Server already.
     *
     * @param callback Callback to respond after connectivity test.
     */
    public void testConnectivity(final Callback<Void> callback) {
        if (isServerRunning()) {
            callback.onSuccess(null);
        } else {
            LocalSyncClient.getInstance().testConnectionToServer(callback);
        }
    }

    /**
     * Reopens the update channel only if it is not already open, so repeated success callbacks do
     * not open it twice.
     */
    private void onServerFound() {
        if (!LocalSyncClient.getInstance().isWaitingForUpdatesFromServer()) {
            LocalSyncClient.getInstance().reopenGettingUpdatesCommunication();
        }

        setSearchingForServer(false);
    }

    private void startReconnectingToServer() {
        LocalSyncClient.getInstance().startReconnecting(new Callback<String>() {
            @Override
            public void onSuccess(String data) {
                onServerFound();
            }

            @Override
            public void onProgress(Object unused) {
                BroadcastManager.sendBroadcast(new Intent(RECONNECT_START));
            }

            @Override
            public void onError(Exception e) {
                BroadcastManager.sendBroadcast(new Intent(RECONNECT_FAIL));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void scanNetworkForServer() {
        LocalSyncClient.getInstance().searchForServer(new Callback() {
            @Override
            public void onSuccess(Object data) {
                onServerFound();
            }

            @Override
            public void onError(Exception e) {
                setSearchingForServer(false);

                Intent broadcastIntent = new Intent(LocalSyncClient.LOCAL_SYNC_CLIENT_ERROR);
                broadcastIntent.putExtra("error", e);
                BroadcastManager.sendBroadcast(broadcastIntent);
            }
        });
    }

    /**
     * First value says whether local sync may be turned on; second is a string resource id for the
     * reason, or 0 when allowed.
     */
    public static Pair<Boolean, Integer> isAllowed() {
        // Local sync is not available when location switching is allowed
        if (DBCompany.isLocationSwitchAllowed()) {
            return new Pair<>(false, R.string.local_sync_disabled_because_location_switch);
        }

        return new Pair<>(true, 0);
    }

}
