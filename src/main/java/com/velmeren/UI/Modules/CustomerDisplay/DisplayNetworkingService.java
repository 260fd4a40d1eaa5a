/*
 * Keeps the customer display's connection state and turns the CustomerDisplayClient and
 * SocketClient broadcasts into state changes and server lists for the listeners. onCreate
 * registers the receivers and enters RECONNECTING while the saved server is tested. An error then
 * leads to a server search if no address is saved, and to a reconnect otherwise. A finished search
 * selects a lone server automatically, waits for the user when several are found, or enters
 * NO_CONNECTION, which reschedules a search every minute. The first arriving order info sets the
 * connected DEFAULT state.
 */
package com.velmeren.UI.Modules.CustomerDisplay;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.isskit.Helpers.Sockets.SocketClient;
public class DisplayNetworkingService extends Service {

    /**
     * Marker annotation with no members and source retention; it only tags int values meant to be
     * one of the STATE constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface State { }

    // States

    public static final int STATE_DEFAULT = 0;          // Connection OK
    public static final int STATE_NO_CONNECTION = 1;    // Server not found
    public static final int STATE_SEARCHING = 2;        // Searching for server
    public static final int STATE_RECONNECTING = 3;     // Reconnecting to server
    public static final int STATE_READY_TO_CONNECT = 4; // Servers are found and ready to connect

    // Event Listener

    public interface EventListener extends ICFragment.EventListener {
        void onConnectionStateChanged();
        void onServerListReceived(List<String> serverList);
    }

    // Constants

    private static final int SERVER_LIST_REFRESH_INTERVAL = 60000;

    /**
     * Holds only the pending auto-rescan runnable while the state is NO_CONNECTION;
     * stopRefreshingServerList clears it wholesale.
     */
    private Handler mAutoRescanHandler = new Handler();

    // Properties

    @State
    private int mState;

    /**
     * Weak keys mean a registered fragment is not kept alive by the service; only key membership
     * matters, and the Boolean value is unused.
     */
    private WeakHashMap<EventListener, Boolean> mListeners = new WeakHashMap<>();

    public static void bindToService(Context context, ServiceConnection serviceConnection) {
        Intent intent = new Intent(context, DisplayNetworkingService.class);
        // BIND_AUTO_CREATE creates the service on the first bind, which runs onCreate and starts
        // the connection test.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public static void unbindFromService(Context context, ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }

    @State
    public int getState() {
        return mState;
    }

    /**
     * Outside single-app config every non-default value collapses to RECONNECTING. For example,
     * setState(STATE_SEARCHING) stores 3 there, and if the state is already 3 it returns without
     * notifying. A real change notifies listeners, then starts the refresh timer for NO_CONNECTION
     * and cancels it for any other state.
     */
    public void setState(@State int value) {
        if (!Settings.isCustomerDisplayAppConfig() && value != STATE_DEFAULT) {
            value = STATE_RECONNECTING;
        }

        if (mState == value) {
            return;
        }

        mState = value;
        notifyAboutConnectionStateChanged();
        if (mState == STATE_NO_CONNECTION) {
            startRefreshingServerList();
        } else {
            stopRefreshingServerList();
        }
    }

    public void addListener(EventListener listener) {
        mListeners.put(listener, true);
    }

    public void removeListener(EventListener listener) {
        mListeners.remove(listener);
    }

    private void startReconnecting() {
        // Stays RECONNECTING after the client reopens the update channel; DEFAULT is set only when
        // order info arrives.
        setState(STATE_RECONNECTING);
        CustomerDisplayClient.getInstance().startReconnecting(new Callback<String>() {
            @Override
            public void onSuccess(String webSocketURLString) {
                CustomerDisplayClient.getInstance().reopenGettingUpdatesCommunication();
            }
        });
    }

    public void startSearchingForServers() {
        // A null list tells the listeners to clear the shown servers before the new search starts.
        notifyAboutServerListReceived(null);
        setState(STATE_SEARCHING);
        // Clearing the saved address sends any later connection error to the search branch instead
        // of the reconnect branch.
        DBCustomerDisplay.setServerIPAddress(null);
        CustomerDisplayClient.getInstance().searchForAvailableServers();
    }

    public void onServerAddressSelected(String address) {
        // The list is cleared and the search stopped first, so a late search result cannot replace
        // the user's choice; that receiver also ignores everything outside SEARCHING.
        notifyAboutServerListReceived(null);
        CustomerDisplayClient.getInstance().stopServerSearch();
        DBCustomerDisplay.setServerIPAddress(address);
        setState(STATE_RECONNECTING);
        // The outcome comes back as a broadcast: success reopens the update channel, and failure
        // reaches the error receiver, which reconnects because the address is now saved.
        CustomerDisplayClient.getInstance().testConnectionToServer();
    }

    // Server List refresh

    private void startRefreshingServerList() {
        // Cancelling first keeps at most one rescan pending.
        stopRefreshingServerList();

        if (getState() != STATE_NO_CONNECTION) {
            return;
        }

        mAutoRescanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again when the timer fires, because a state change in the 60000 ms gap
                // should not restart a search.
                if (getState() != STATE_NO_CONNECTION) {
                    return;
                }

                startSearchingForServers();
            }
        }, SERVER_LIST_REFRESH_INTERVAL);
    }

    private void stopRefreshingServerList() {
        mAutoRescanHandler.removeCallbacksAndMessages(null);
    }

    // Overridden Methods

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder, but every binder returns this same service instance.
        return new DisplayConnectionBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        observeBroadcasts(true);

        // Starting in RECONNECTING makes errors from the first test go to the reconnect or search
        // branch instead of being shown as a toast.
        setState(DisplayNetworkingService.STATE_RECONNECTING); // Ignore any connection errors until connection check is performed
        CustomerDisplayClient.getInstance().testConnectionToServer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        observeBroadcasts(false);
        stopRefreshingServerList();
    }

    public class DisplayConnectionBinder extends Binder {
        public DisplayNetworkingService getConnectionService() {
            return DisplayNetworkingService.this;
        }
    }

    // Broadcast listeners

    private BroadcastReceiver mCustomerDisplayClientErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean addressIsEmpty = TextUtils.isEmpty(DBCustomerDisplay.getServerIPAddress());

            // Without a saved address search for servers, otherwise reconnect;
            // the error is reported only when the connection was established.
            if (getState() != DisplayNetworkingService.STATE_DEFAULT || addressIsEmpty) {
                if (addressIsEmpty) {
                    startSearchingForServers();
                } else {
                    startReconnecting();
                }
            } else {
                // The error travels as a serializable extra under the "error" key and may be
                // missing; a null or empty message is neither logged nor shown.
                Exception error = (Exception) intent.getSerializableExtra("error");
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    LogManager.log(error, "CD > Connection error:");
                    if (Settings.isCustomerDisplayAppConfig()) {
                        ICAlertDialog.toastError(error.getMessage());
                    }
                }
                startReconnecting();
            }
        }
    };

    private BroadcastReceiver mCustomerDisplayClientSearchForServerFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results are ignored unless a search is active. Outside single-app config the state
            // can never be SEARCHING, so this receiver always returns there.
            if (getState() != STATE_SEARCHING) {
                return;
            }
            ArrayList<String> serverAddresses =  intent.getStringArrayListExtra(SocketClient.SOCKET_CLIENT_SERVER_LIST_KEY);

            if (serverAddresses.size() == 1) { // Found 1 address
                // A single server is connected to without showing a list; the return skips
                // notifying listeners, because onServerAddressSelected has already cleared their
                // lists.
                onServerAddressSelected(serverAddresses.get(0));
                return;
            } else if (serverAddresses.isEmpty()) { // Not found any address
                setState(STATE_NO_CONNECTION);
            } else { // Found more than 1 address. Wait for User
                setState(STATE_READY_TO_CONNECT);
            }

            notifyAboutServerListReceived(serverAddresses);
        }
    };

    private BroadcastReceiver mSocketClientFoundAddressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards partial results as they are found, without any state check or state change,
            // so the list can fill in before the search finishes.
            ArrayList<String> serverAddresses =  intent.getStringArrayListExtra(SocketClient.SOCKET_CLIENT_SERVER_LIST_KEY);
            notifyAboutServerListReceived(serverAddresses);
        }
    };

    private BroadcastReceiver mCustomerDisplayClientSearchTestConnectionSucceededReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CustomerDisplayClient.getInstance().reopenGettingUpdatesCommunication();
        }
    };

    private BroadcastReceiver mCustomerDisplayOrderInfoDidArriveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Arriving order data is the only proof of a working connection, and it is what sets
            // DEFAULT and stops any auto-rescan.
            setState(STATE_DEFAULT);
        }
    };

    /**
     * The same calls register or unregister depending on the flag, so onCreate and onDestroy stay
     * symmetrical; the error receiver covers both general errors and failed connection tests.
     */
    protected void observeBroadcasts(boolean observe) {
        BroadcastManager.observeBroadcasts(observe, mCustomerDisplayClientErrorReceiver, CustomerDisplayClient.CDC_ERROR, CustomerDisplayClient.CDC_TEST_CONNECTION_FAILED);
        BroadcastManager.observeBroadcast(observe, CustomerDisplayClient.CDC_TEST_CONNECTION_SUCCEEDED, mCustomerDisplayClientSearchTestConnectionSucceededReceiver);
        BroadcastManager.observeBroadcast(observe, CustomerDisplayClient.CDC_DID_FINISH_SEARCH_FOR_SERVERS, mCustomerDisplayClientSearchForServerFinishedReceiver);
        BroadcastManager.observeBroadcast(observe, SocketClient.SOCKET_CLIENT_FOUND_SERVERS, mSocketClientFoundAddressReceiver);
        BroadcastManager.observeBroadcast(observe, OrderInfo.CUSTOMER_DISPLAY_ORDER_INFO_DID_ARRIVE, mCustomerDisplayOrderInfoDidArriveReceiver);
    }

    // Notifications about events

    private void notifyAboutConnectionStateChanged() {
        // Iterates the weak key set, so listeners already collected are skipped rather than
        // called.
        for (EventListener listener : mListeners.keySet()) {
            listener.onConnectionStateChanged();
        }
    }

    private void notifyAboutServerListReceived(List<String> serverList) {
        for (EventListener listener : mListeners.keySet()) {
            listener.onServerListReceived(serverList);
        }
    }
}
