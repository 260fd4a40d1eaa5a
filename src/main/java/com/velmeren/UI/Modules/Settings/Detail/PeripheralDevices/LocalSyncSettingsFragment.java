/*
 * Builds the local sync settings screen: an enable switch, a server or client role, the server
 * address and port, buttons to start or stop a server on this device, to connect to a server or
 * stop connecting, and a network search for a server. State lives in three fields (the
 * WAIT/DEFAULT state, the role and a reconnection status title) plus the running state of the
 * server and client singletons. Clicks and broadcasts change that state and then call
 * invalidateView, which reads it all again and redraws. Network searches run on background threads
 * and post their results back through a main-looper Handler. onSave writes the form values to
 * Settings and broadcasts that they changed.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager.DeviceRole;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncServer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.NetworkHelper;

import java.util.Arrays;

public class LocalSyncSettingsFragment extends BaseDeviceSettingsSubPage {
    public static final String TAG = "Local sync";

    /**
     * WAIT marks an operation in progress; while it holds, invalidateView disables the role, port,
     * IP field, both server buttons and the rescan switch. The broadcast receiver, the server
     * thread callback and the enable switch return it to DEFAULT.
     */
    enum State {
        DEFAULT,
        WAIT
    }

    private State mState = State.DEFAULT;
    private DeviceRole mDeviceRole = DeviceRole.Client;
    /**
     * String resource id that overrides the client status text; 0 means no override. It is cleared
     * whenever broadcast observation is toggled and on every broadcast, and set only by the
     * reconnect start and fail actions.
     */
    private int mLocalSyncManagerReconnectionStatusTitle = 0;

    private ViewGroup mLocalSyncSettingsContainer;
    private SegmentedControlFormItem mDeviceRoleItem;
    private TextInputFormItem mServerIpAddressItem;
    private NumberInputFormItem mServerPortNumberItem;
    private Button mControlServerButton;
    private Button mConnectToServerButton;
    private Button mServerSearchButton;
    private TextView mClientConnectionStatusTextView;
    private TextView mDeviceRoleDescriptionTextView;
    private SwitchFormItem mEnableLocalSyncFormItem;
    private SwitchFormItem mRescanOnClientErrorFormItem;

    private LocalSyncServerThread mLocalSyncServerThread;

    public DeviceRole getDeviceRole() {
        return mDeviceRole;
    }

    /**
     * Returns early for the same role, so nothing is written and nothing is redrawn. The role is
     * stored by ordinal, and onCreateView reads it back by indexing DeviceRole.values(), so the
     * stored value depends on the enum's declaration order.
     */
    public void setDeviceRole(DeviceRole role) {
        if (mDeviceRole == role) {
            return;
        }

        mDeviceRole = role;

        Settings.putInt(LocalSyncManager.DEVICE_ROLE_KEY, role.ordinal());
        invalidateView();
    }

    public State getState() {
        return mState;
    }

    /**
     * No equality check here, so every call redraws, even DEFAULT to DEFAULT.
     */
    public void setState(State state) {
        mState = state;
        invalidateView();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        // Clears any reconnection title left from an earlier observation period so it does not
        // come back when the page is shown again.
        mLocalSyncManagerReconnectionStatusTitle = 0;
        BroadcastManager.observeBroadcasts(observe, mLocalSyncStateDidChangeReceiver, LocalSyncManager.RECONNECT_START, LocalSyncManager.RECONNECT_FAIL,
                "LOCAL_SYNC_SERVER_DID_START",
                "LOCAL_SYNC_SERVER_DID_STOP",
                LocalSyncClient.LOCAL_SYNC_CLIENT_ERROR,
                LocalSyncClient.LOCAL_SYNC_CLIENT_PULL_UPDATES_DID_START,
                LocalSyncClient.LOCAL_SYNC_CLIENT_PULL_UPDATES_DID_END,
                LocalSyncClient.LOCAL_SYNC_CLIENT_DID_START_SEARCH_FOR_SERVER,
                LocalSyncClient.LOCAL_SYNC_CLIENT_SEARCH_FOR_SERVER_FAILED,
                LocalSyncClient.LOCAL_SYNC_CLIENT_SEARCH_FOR_SERVER_SUCCEEDED);
    }

    /**
     * Every observed action first clears the reconnection title and then sets it only for
     * reconnect start or fail. For example, after RECONNECT_FAIL the status reads the failure text
     * until the next broadcast, such as a pull-updates start, clears it. Each broadcast ends with
     * setState(DEFAULT), which leaves WAIT and redraws.
     */
    private BroadcastReceiver mLocalSyncStateDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            mLocalSyncManagerReconnectionStatusTitle = 0;

            if (LocalSyncManager.RECONNECT_START.equals(action)) {
                mLocalSyncManagerReconnectionStatusTitle = R.string.walkin_connecting_to_server;
            }

            if (LocalSyncManager.RECONNECT_FAIL.equals(action)) {
                mLocalSyncManagerReconnectionStatusTitle = R.string.walkin_failed_to_connect_to_server;
            }

            setState(State.DEFAULT);
        }
    };

    /**
     * Before starting a server it searches the network for one that is already running, and starts
     * a new one only if none is found. The finished flag lets the result callback skip the start
     * once interruptStartServer has been called.
     */
    private class LocalSyncServerThread extends Thread {
        volatile boolean finished = false;

        /**
         * The flag is set before the interrupt, so the posted callback skips the start even if the
         * search has already returned.
         */
        void interruptStartServer() {
            finished = true;
            this.interrupt();
        }

        @Override
        public void run() {
            LogManager.log("Searching for Local sync server...");

            // Blocking network search on this background thread; null means no server was found.
            final String serverAddress = LocalSyncClient.getInstance().searchForServerAddress();

            // The result is handled on the main looper because it updates views and starts the
            // server from the UI thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Replaces the "starting server" text that startWalkInServerIfPossible showed.
                    showStatus(R.string.empty);

                    if (serverAddress != null) {
                        String error = "Local sync server is already running on " + serverAddress;
                        ICAlertDialog.toastError(error);
                        LogManager.log(error);
                        setState(LocalSyncSettingsFragment.State.DEFAULT);
                    } else {
                        LogManager.log("No server in the network, starting new...");

                        // Skipped after local sync has been switched off during the search.
                        if (!finished)
                            LocalSyncServer.getInstance().start();

                        setState(LocalSyncSettingsFragment.State.DEFAULT);
                    }
                }
            });
        }
    }

    /**
     * Hides the search button while the search runs so it cannot be pressed again. A found address
     * is saved under the IP key and invalidateView reloads it into the IP field. The button is
     * shown again whatever the outcome. This search does not enter WAIT.
     */
    private OnClickListener onServerSearchButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            LogManager.log("Server search button did press");
            showStatus(R.string.walkin_search_for_server);
            mServerSearchButton.setVisibility(View.GONE);

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    LogManager.log("Searching for Local sync server...");
                    final String serverAddress = LocalSyncClient.getInstance().searchForServerAddress();

                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (serverAddress != null) {
                                Settings.putString("LOCAL_SYNC_SERVER_IP_ADDRESS_KEY", serverAddress);
                            } else {
                                ICAlertDialog.toastError(R.string.local_sync_server_not_found);
                            }
                            mServerSearchButton.setVisibility(View.VISIBLE);
                            invalidateView();
                        }
                    });

                }
            };

            // Each click starts a new thread that is not kept in a field, so switching local sync
            // off does not cancel it.
            Thread thread = new Thread(task);
            thread.start();
        }
    };

    private OnClickListener onControlServerButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            LogManager.log("Control server button did press");
            // Saves the form first so the edited role and port are stored before the server starts
            // or stops.
            save();
            final boolean isServerRunning = LocalSyncServer.getInstance().isRunning();
            // Stores true when this click will start the server and false when it will stop it,
            // which is the inverse of the running state before the click.
            Settings.putBool("NEED_TO_RESTORE_NETWORK_KEY_2", !isServerRunning);

            if (isServerRunning) {
                // Stopping does not change mState; the screen is redrawn by the
                // LOCAL_SYNC_SERVER_DID_STOP broadcast.
                LocalSyncServer.getInstance().stop();
            } else {
                startWalkInServerIfPossible();
            }
        }
    };

    /**
     * Toggles the client. If it is waiting for updates it is stopped; otherwise the manager
     * restores the network connection. WAIT holds until one of the observed broadcasts resets it
     * to DEFAULT.
     */
    private OnClickListener onConnectToServerButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            LogManager.log("Connect to server button did press");

            // Checking if server already running on this device
            if (LocalSyncServer.getInstance().isRunning()) {
                String error = LocalizationManager.getString(R.string.no_need_to_connect_to_itself);

                ICAlertDialog.toastError(error);
                LogManager.log(error);

                return;
            }

            save();

            // Whether the client is already waiting for updates decides which way this click
            // toggles.
            final boolean isConnecting = LocalSyncClient.getInstance().isWaitingForUpdatesFromServer();
            setState(State.WAIT);
            Settings.putBool("NEED_TO_RESTORE_NETWORK_KEY_2", !isConnecting);

            if (isConnecting) {
                LocalSyncClient.getInstance().stop();
            } else {
                showStatus(R.string.walkin_connecting_to_server);
                LocalSyncManager.getInstance().restoreNetwork();
            }
        }
    };

    private void startWalkInServerIfPossible() {
        // Nothing happens unless Settings.isRegisterAppConfig() returns true, so in that case a
        // click only saves the form and writes the restore flag.
        if (!Settings.isRegisterAppConfig())
            return;

        setState(State.WAIT);
        showStatus(R.string.starting_server);
        // Kept in a field so that turning local sync off can call interruptStartServer on it.
        mLocalSyncServerThread = new LocalSyncServerThread();
        mLocalSyncServerThread.start();
    }

    @Override
    public boolean isDoneButtonVisible() {
        return false;
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    @Override
    protected void invalidateView() {
        // Returns before the view exists, because the view fields are assigned only in
        // onCreateView.
        if (getView() == null) {
            return;
        }

        final boolean isLocalSyncEnabled = LocalSyncManager.isLocalSyncEnabled();

        mEnableLocalSyncFormItem.setValue(isLocalSyncEnabled);
        mLocalSyncSettingsContainer.setVisibility(isLocalSyncEnabled ? View.VISIBLE : View.GONE);

        // The settings container is hidden when sync is disabled, so none of its controls are
        // updated then.
        if (isLocalSyncEnabled) {
            boolean isServerConnected = LocalSyncClient.getInstance().isWaitingForUpdatesFromServer();
            boolean isServerRunning = LocalSyncServer.getInstance().isRunning();

            int controlServerButtonTitle = isServerRunning ? R.string.stop_server : R.string.start_server;
            int connectToServerButtonTitle = isServerConnected ? R.string.stop_connecting_to_server : R.string.keep_connecting_to_server;

            mControlServerButton.setText(controlServerButtonTitle);
            mConnectToServerButton.setText(connectToServerButtonTitle);

            boolean isServerSelected = getDeviceRole() == DeviceRole.Server;
            boolean isWaiting = getState() == State.WAIT;

            mDeviceRoleItem.setInEditableState(!isWaiting);
            mServerPortNumberItem.setInEditableState(!isWaiting);
            mControlServerButton.setEnabled(!isWaiting);
            mConnectToServerButton.setEnabled(!isWaiting);
            mRescanOnClientErrorFormItem.setEnabled(!isWaiting);
            // The address can be edited only in client role and only when not waiting.
            mServerIpAddressItem.setInEditableState(!isWaiting && !isServerSelected);
            mControlServerButton.setVisibility(isServerSelected ? View.VISIBLE : View.GONE);
            mConnectToServerButton.setVisibility(isServerSelected ? View.GONE : View.VISIBLE);
            mServerSearchButton.setVisibility(isServerSelected ? View.GONE : View.VISIBLE);
            mRescanOnClientErrorFormItem.setVisibility(isServerSelected ? View.GONE : View.VISIBLE);

            mServerIpAddressItem.setValue(isServerSelected ? "" : Settings.getString("LOCAL_SYNC_SERVER_IP_ADDRESS_KEY"));
            mRescanOnClientErrorFormItem.setValue(LocalSyncClient.shouldRescanNetworkOnError());

            // Status priority for a client is the reconnection title, then the searching text,
            // then connected or not connected. For example, a connected client with the manager
            // searching and the title at 0 shows walkin_search_for_server. In server role the
            // running or stopped text is used instead.
            int serverStatusTitle = isServerConnected ? R.string.server_status_connected : R.string.server_status_not_connected;

            if (LocalSyncManager.getInstance().isSearchingForServer()) {
                serverStatusTitle = R.string.walkin_search_for_server;
            }

            if (mLocalSyncManagerReconnectionStatusTitle != 0) {
                serverStatusTitle = mLocalSyncManagerReconnectionStatusTitle;
            }

            int statusTextId = isServerSelected ?
                (isServerRunning ? R.string.customer_display_server_running : R.string.customer_display_server_stopped) :
                serverStatusTitle;

            showStatus(statusTextId);
        }

        // The base class redraw runs after every field has been updated.
        super.invalidateView();
    }

    private void showStatus(int textId) {
        // Logs the localized status text before showing it.
        LogManager.log("Local sync status: %s", LocalizationManager.getString(textId));
        mClientConnectionStatusTextView.setText(textId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_local_sync_settings, container, false);

        mLocalSyncSettingsContainer = (ViewGroup) fragmentView.findViewById(R.id.localSyncSettingsContainer);
        mDeviceRoleItem = (SegmentedControlFormItem) fragmentView.findViewById(R.id.deviceRoleItem);
        mServerIpAddressItem = (TextInputFormItem) fragmentView.findViewById(R.id.serverIpAddress);
        mServerPortNumberItem = (NumberInputFormItem) fragmentView.findViewById(R.id.serverPortNumber);
        mControlServerButton = (Button) fragmentView.findViewById(R.id.controlServerButton);
        mConnectToServerButton = (Button) fragmentView.findViewById(R.id.connectToServerButton);
        mServerSearchButton = (Button) fragmentView.findViewById(R.id.serverSearchButton);
        mClientConnectionStatusTextView = (TextView) fragmentView.findViewById(R.id.clientConnectionStatus);
        mDeviceRoleDescriptionTextView = (TextView) fragmentView.findViewById(R.id.deviceRoleDescriptionTextView);
        mEnableLocalSyncFormItem = (SwitchFormItem) fragmentView.findViewById(R.id.enableLocalSyncFormItem);
        mRescanOnClientErrorFormItem = (SwitchFormItem) fragmentView.findViewById(R.id.rescanOnClientErrorFormItem);
        mRescanOnClientErrorFormItem.setTooltipText(LocalizationManager.getString(R.string.rescan_on_client_error_tooltip));

        mDeviceRoleItem.setOptionsModels(Arrays.asList(DeviceRole.values()));
        int savedRoleValue = Settings.getInt(LocalSyncManager.DEVICE_ROLE_KEY);
        // The saved ordinal indexes values() directly, so it must lie between 0 and the count of
        // roles minus one, as setDeviceRole and onSave write it.
        DeviceRole deviceRole = DeviceRole.values()[savedRoleValue];

        mServerIpAddressItem.setValue(Settings.getString("LOCAL_SYNC_SERVER_IP_ADDRESS_KEY"));
        mServerIpAddressItem.setHint(NetworkHelper.getIPAddress(true));
        // Uses 44000 when no port is saved; the validator limits input to 1 to 65535, the valid
        // port range.
        mServerPortNumberItem.setValue(Settings.getInt("LOCAL_SYNC_SERVER_PORT_KEY", 44000));
        mServerPortNumberItem.addValidator(new NumberValidator(1.0, 65535.0));
        mServerPortNumberItem.setFragmentManager(getFragmentManager());

        mControlServerButton.setOnClickListener(onControlServerButtonClickListener);
        mConnectToServerButton.setOnClickListener(onConnectToServerButtonClickListener);
        mServerSearchButton.setOnClickListener(onServerSearchButtonClickListener);

        // The segmented control gets its value before setDeviceRole so the redraw that follows
        // shows the matching selection.
        mDeviceRoleItem.setValue(deviceRole);

        setDeviceRole(deviceRole);

        return fragmentView;
    }

    /**
     * When validation fails it returns false and writes nothing. Otherwise it writes the role, IP,
     * port and rescan choice, then broadcasts WALK_IN_SETTINGS_DID_CHANGE so listeners can reload.
     */
    @Override
    protected boolean onSave() {
        if (!validateItemValues()) {
            return false;
        }

        DeviceRole role = (DeviceRole) mDeviceRoleItem.getValue();

        Settings.putInt(LocalSyncManager.DEVICE_ROLE_KEY, role.ordinal());
        Settings.putString("LOCAL_SYNC_SERVER_IP_ADDRESS_KEY", mServerIpAddressItem.getValue());
        // The validator has already checked the range, so intValue receives a value between 1 and
        // 65535.
        Settings.putInt("LOCAL_SYNC_SERVER_PORT_KEY", mServerPortNumberItem.getValue().intValue());
        LocalSyncClient.setShouldRescanNetworkOnError(mRescanOnClientErrorFormItem.getValue().booleanValue());

        BroadcastManager.sendBroadcast(new Intent("WALK_IN_SETTINGS_DID_CHANGE"));

        return true;
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {
        if (item == mDeviceRoleItem) {
            DeviceRole role = (DeviceRole) value;
            // A role change is saved at once through setDeviceRole, but the other fields are not.
            setDeviceRole(role);
        }

        if (item == mEnableLocalSyncFormItem) {
            boolean val = (Boolean) value;
            if (val) {
                // isAllowed returns a raw Pair of an allowed flag and an error string id, hence
                // the casts. When sync is not allowed, the switch is turned off and saved as
                // disabled, and the method returns without calling setState.
                Pair allowedPair = LocalSyncManager.isAllowed();
                boolean isAllowed = (Boolean) allowedPair.first;
                int errorTextId = (Integer) allowedPair.second;
                if (!isAllowed) {
                    LocalSyncManager.setLocalSyncEnabled(false);
                    ICAlertDialog.toastError(errorTextId);
                    mEnableLocalSyncFormItem.setValue(false);
                    return;
                }
            }
            LocalSyncManager.setLocalSyncEnabled(val);

            final boolean isServerRunning = LocalSyncServer.getInstance().isRunning();

            // Turning sync off cancels a pending server start, then stops the server only in
            // server role and the client only in client role.
            if (!val) {
                if (mLocalSyncServerThread != null)
                    mLocalSyncServerThread.interruptStartServer();
                if (isServerRunning && mDeviceRole == DeviceRole.Server) {
                    LocalSyncServer.getInstance().stop();
                }
                if (LocalSyncClient.getInstance().isWaitingForUpdatesFromServer() && mDeviceRole == DeviceRole.Client) {
                    LocalSyncClient.getInstance().stop();
                }
            }

            // Redraws and leaves WAIT; a disabled sync also hides the settings container.
            setState(State.DEFAULT);
        }

        if (item == mRescanOnClientErrorFormItem) {
            // Toggling rescan saves the whole form, including role, IP and port, and broadcasts
            // the change, or writes nothing if validation fails.
            save();
        }
    }
}
