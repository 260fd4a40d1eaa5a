/*
 * Runs a kitchen display screen. It hosts an orders child fragment, tracks the connection to one
 * or more order servers with a three-state machine, and lets staff search for servers, pick them,
 * list connected devices, restart the app and install updates. Receivers registered in
 * observeBroadcasts feed connection results, server search results, order lists, data changes and
 * update status into state changes. invalidateView then renders those changes by switching between
 * the order content, the server search panel and the top bar. Bump bar keys reach the content
 * container and go to the orders fragment, except Mode, which starts an update check. Updates keep
 * at most one pending Updater in a field and use dialogs that close themselves on a timer.
 */
package com.velmeren.UI.Modules.KitchenDisplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayProtocol;
import com.velmeren.Helpers.UpdateHelper;
import com.velmeren.R;
import com.velmeren.UI.Modules.KitchenDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.RootPage.Info.InfoWebView.InfoWebViewDialog;
import com.velmeren.UI.RootPage.Info.Service.ServiceDialog;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Updater;
import com.velmeren.isskit.UI.Components.ICActionMenuBuilder;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;
import com.velmeren.isskit.Synchronization.SyncManager;
/**
 * Acts as the orders fragment's listener, receiving queue count changes through updateQueueCount.
 * It also acts as the content container's key listener, receiving bump bar keys through
 * onKeyEvent.
 */
public class KitchenDisplayFragment extends ModuleDetailFragment implements KitchenDisplayOrdersFragment.EventListener, KeyInputReadyFrameLayout.KeyInputListener {
    /**
     * Settings key that makes the home screen shortcut a one-time action:
     * createHomeScreenShortcutIfNeeded checks it and commits it after creating the shortcut.
     */
    private static final String HOME_SCREEN_SHORTCUT_CREATED = "HOME_SCREEN_SHORTCUT_CREATED";
    /**
     * Delay before the automatic rescan while in NO_CONNECTION. Each tick works by simulating a
     * click on the rescan button.
     */
    private static final int SERVER_LIST_REFRESH_INTERVAL = 60000; // in milliseconds
    /**
     * How long the "new version available" confirmation stays open before it closes itself and
     * drops the pending Updater.
     */
    private static final int UPDATE_CONFIRMATION_DISMISS_DELAY = 5 * 1000;
    /**
     * Used both for the "latest version installed" notice and for update error dialogs.
     */
    private static final int UPDATE_MESSAGE_DISMISS_DELAY = 3 * 1000;

    /**
     * Labels are resolved when the class is initialized. Menu selections are matched by comparing
     * label text with these entries, so the index constants below must follow this order and every
     * label must be distinct.
     */
    private static final String[] MENU_ITEMS = {LocalizationManager.getString(R.string.kitchen_display_check_for_updates),
            LocalizationManager.getString(R.string.info_service),
            LocalizationManager.getString(R.string.kitchen_display_connected_devices),
            LocalizationManager.getString(R.string.restart)};
    /**
     * Indices into MENU_ITEMS, used only to look up the label to compare against in the info menu.
     */
    public static final int UPDATES_MENU_ITEM = 0;
    public static final int DIAGNOSTICS_MENU_ITEM = 1;
    public static final int CONNECTED_DEVICES_MENU_ITEM = 2;
    public static final int RESTART_MENU_ITEM = 3;

    /**
     * Created once in the constructor and attached to the content container by onCreateView, so
     * every call from this class reaches the same instance.
     */
    private KitchenDisplayOrdersFragment mOrdersFragment;

    private View mTopBarContainer;
    private TextView mStatusTextView;
    private TextView mCountTextView;
    private MaterialGlyphButton mRecallModeButton;
    private Button mInfoButton;
    private Button mConnectionResetButton;

    private View mWarningContainer;
    private ProgressBar mNetworkScanProgressBar;
    private Button mRescanButton;
    private Button mConnectButton;
    private ListView mServerListView;
    private TextView mServerListInstructionTextView;
    private TextView mSearchServerTitleTextView;
    private TextView mTermsAndPrivacyTextView;
    private TextView mDeviceInfoTextView;

    private KeyInputReadyFrameLayout mContentContainer;

    /**
     * Read from the theme in onCreateView, after the display device's theme style has been
     * applied, and used by updateNavigationBarAppearance for the top bar.
     */
    private int mBarAlertColor;
    private int mBarNormalColor;

    /**
     * Non-null only while an update prompt or download is pending. installUpdateOnDemand refuses
     * to start a second one while it is set. The cancel, timeout, error, completion and "latest
     * version" paths reset it to null.
     */
    private Updater mUpdater;

    /**
     * Bound to the looper of the thread that constructs the fragment. It only drives the
     * auto-rescan loop, so removing all of its callbacks stops that loop.
     */
    private Handler mAutoRescanHandler = new Handler();
    /**
     * Holds at most one pending status update, because the connection receiver clears it before
     * posting. This debounces bursts of connection events.
     */
    private Handler mStatusUpdatesHandler = new Handler(Looper.getMainLooper());

    /**
     * Set from updateQueueCount when the orders fragment reports an empty count. While it is true,
     * updateConnectionStatus does nothing and the top bar shows the recall title instead.
     */
    private boolean mIsRecallMode;
    /**
     * True only after the user asked for a check and no newer version was known yet.
     * mNewAppVerStatusReceiver uses it to continue to the install prompt when the version status
     * arrives.
     */
    private boolean mIsUpdateCheckRequestedByUser;

    /**
     * DEFAULT shows orders and keeps reconnecting. SEARCHING shows the scan progress.
     * NO_CONNECTION shows the found servers with rescan and connect buttons and runs the
     * auto-rescan loop.
     */
    private enum State {
        DEFAULT,
        NO_CONNECTION,
        SEARCHING
    }

    /**
     * Change it only through setState, which starts or stops the rescan loop and re-renders the
     * view for the new state.
     */
    private State mState = State.DEFAULT;

    public KitchenDisplayFragment() {
        mOrdersFragment = new KitchenDisplayOrdersFragment();
    }

    /**
     * Captures the action and both counts when the event arrives, then applies only the last event
     * received within 500 ms. Example: an error arrives with 0 counted failures and 2 saved
     * servers. The count is raised to 2, the bar shows "2 out of 2 servers unreachable,
     * reconnecting..." and reconnecting starts.
     */
    private BroadcastReceiver mKitchenDisplayClientConnectionStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Any action other than the error action, which here is the success action, is treated
            // as a non-error.
            final boolean isError = KitchenDisplayClient.KDC_CONNECTION_ERROR.equals(action);
            final int failedConnections = KitchenDisplayClient.getInstance().getFailedConnectionsCount();
            final int expectedConnections = DBKitchenDisplay.getServerIPAddresses().size();

            // Debounce consecutive connection events before updating the status UI elements.
            mStatusUpdatesHandler.removeCallbacksAndMessages(null);
            mStatusUpdatesHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogManager.log("KDS > Connection status update received: %s, failed connections: %s out of %s", action, failedConnections, expectedConnections);
                    int failedConnectionsCount = failedConnections;
                    if (isError && failedConnectionsCount == 0 && expectedConnections > 0) {
                        // An error without any counted failed connection is treated as all servers failing.
                        failedConnectionsCount = expectedConnections;
                    }
                    updateConnectionStatus(expectedConnections, failedConnectionsCount);
                    // startReconnecting ignores the request unless the state is DEFAULT, so events
                    // during a search or while choosing servers do not start reconnect attempts.
                    if (failedConnectionsCount > 0 || (isError && expectedConnections > 0)) {
                        startReconnecting();
                    }
                }
            }, 500);
        }
    };

    /**
     * Drops results unless the state is SEARCHING, so a late scan result cannot replace a list the
     * user has already left. The list is filled before setState so that the re-render in setState
     * sees the new rows. The state always moves to NO_CONNECTION. When servers were found,
     * onServersFound cancels the rescan loop that setState just started, so the list stays put for
     * the user. An empty result keeps the 60 s rescan running.
     */
    private BroadcastReceiver mKitchenDisplayClientSearchForServerSucceededReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getState() != State.SEARCHING) {
                return;
            }

            List<String> serverAddresses = intent.getStringArrayListExtra(KitchenDisplayClient.KDC_SERVER_LIST_KEY);
            onServerListReceived(serverAddresses);
            setState(State.NO_CONNECTION);
            if (!serverAddresses.isEmpty()) {
                onServersFound();
            }
        }
    };

    /**
     * Collects the addresses of the checked rows; positions absent from the sparse array read as
     * unchecked. The Set collapses duplicate addresses before they are saved.
     */
    private View.OnClickListener mConnectButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Set<String> selectedServerAddresses = new HashSet<>();
            SparseBooleanArray checkedItems = mServerListView.getCheckedItemPositions();
            ArrayAdapter adapter = (ArrayAdapter) mServerListView.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (checkedItems.get(i)) {
                    selectedServerAddresses.add((String) adapter.getItem(i));
                }
            }
            onServerAddressesSelected(selectedServerAddresses);
        }
    };

    /**
     * Empties the list first so stale addresses disappear while the new scan runs. The auto-rescan
     * loop triggers this same listener through callOnClick.
     */
    private View.OnClickListener mRescanButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearServerList();
            startSearchingForServers();
        }
    };

    /**
     * The list view has already toggled the row's checked state when this runs. This copies that
     * state into the row's checkbox, then re-renders so the connect button's enabled state follows
     * the selection.
     */
    private AdapterView.OnItemClickListener mServerListViewOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(R.id.server_check_box);
            checkBox.setChecked(mServerListView.isItemChecked(position));
            invalidateView();
        }
    };

    private BroadcastReceiver mKitchenDisplayClientDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Device data changes can affect how orders are laid out, so the orders fragment
            // recomputes its layout.
            mOrdersFragment.updateLayout();
        }
    };

    private BroadcastReceiver mCompanyDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setWallPaperForCurrentCompany();
        }
    };

    /**
     * Clears the sticky event before handling it, so a later observeStickyBroadcast registration
     * does not replay this same order list.
     */
    private BroadcastReceiver mKitchenDisplayOrderInfoDidArriveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastManager.clearStickyBroadcast(OrderInfo.KITCHEN_DISPLAY_ORDER_INFO_DID_ARRIVE);
            KitchenDisplayProtocol.OrderListMessage orderListMessage = (KitchenDisplayProtocol.OrderListMessage) intent.getSerializableExtra(OrderInfo.KITCHEN_DISPLAY_ORDER_INFO_KEY);
            KitchenDisplayFragment.this.onOrderInfoReceived(orderListMessage.getOrderInfos());
        }
    };

    private BroadcastReceiver mDownloadPermissionGrantedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Permission can be granted after the update prompt has closed. The download only
            // resumes if an Updater is still pending.
            if (mUpdater != null) {
                mUpdater.downloadUpdate();
            }
        }
    };

    /**
     * Each branch compares the selected label against one menu entry. Because the labels are
     * distinct, at most one branch acts. Restart is requested by broadcast instead of acting here
     * directly.
     */
    private View.OnClickListener mInfoButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ICActionMenuBuilder actionMenuBuilder = new ICActionMenuBuilder(getActivity());
            actionMenuBuilder.setDismissListener(mOnAlertDialogDismissListener);
            actionMenuBuilder.showActionsMenu(v, MENU_ITEMS, new ICActionMenuBuilder.ActionMenuListener() {
                @Override
                public void onMenuItemSelected(String item) {
                    if (Objects.equals(item, MENU_ITEMS[UPDATES_MENU_ITEM])) {
                        checkForUpdateOnDemand();
                    }
                    if (Objects.equals(item, MENU_ITEMS[DIAGNOSTICS_MENU_ITEM])) {
                        new ServiceDialog().show(getFragmentManager(), "serviceDialog");
                    }
                    if (Objects.equals(item, MENU_ITEMS[CONNECTED_DEVICES_MENU_ITEM])) {
                        showConnectedDevices();
                    }
                    if (Objects.equals(item, MENU_ITEMS[RESTART_MENU_ITEM])) {
                        BroadcastManager.sendBroadcast(new Intent(Settings.APP_RESTART_REQUEST));
                    }
                }
            });
        }
    };

    private View.OnClickListener mRecallModeButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The orders fragment decides the mode. It reports back through updateQueueCount,
            // which flips mIsRecallMode and the button icon.
            mOrdersFragment.onRecallModeButtonPressed();
        }
    };

    private View.OnClickListener mConnectionResetOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Offered only in DEFAULT. Confirming closes the current update connections and starts
            // a fresh server search; cancel leaves everything as it was.
            if (getState() != State.SEARCHING && getState() != State.NO_CONNECTION) {
                AlertDialog dialog = ICAlertDialog.confirm(
                        R.string.customer_display_connect_to_other_device,
                        null,
                        R.string.app_general_cancel,
                        R.string.app_general_search,
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                KitchenDisplayClient.getInstance().closeGettingUpdatesCommunication();
                                startSearchingForServers();
                            }
                        });

                dialog.setOnDismissListener(mOnAlertDialogDismissListener);
                dialog.show();
            }
        }
    };

    /**
     * Returns early when the sender reports no incompatible version and does send a time zone.
     * Otherwise it shows at most one warning per action every 5 minutes. The last alert time is
     * stored under a Settings key built from the action name. Example: if DateUtil.dateDifference
     * reports 3 minutes since the stored time, the warning is skipped. If it reports 6, the
     * warning is shown and the current time is stored.
     */
    protected BroadcastReceiver mProtocolVersionErrorListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int incompatibleVersion = intent.getIntExtra(ICProtocolMessage.PROTOCOL_INCOMPATIBLE_VERSION_KEY, 0);
            String displayName = intent.getStringExtra(ICProtocolMessage.PROTOCOL_SENDER_NAME_KEY);
            String timeZoneID = intent.getStringExtra(ICProtocolMessage.PROTOCOL_SENDER_TIME_ZONE_KEY);

            boolean isValidVersion = incompatibleVersion == 0 && !TextUtils.isEmpty(timeZoneID);
            if (isValidVersion) {
                return;
            }

            String timeStampKey = intent.getAction() + "_LAST_ALERT_TIME_KEY";
            long lastShownAlertTimestamp = Settings.getLong(timeStampKey);
            int alertTimeout = 5; // Show the version related alert messages every 5 minutes.

            if (DateUtil.dateDifference(new Date(lastShownAlertTimestamp), TimeUnit.MINUTES) > alertTimeout) {
                ICAlertDialog.warning(LocalizationManager.getString(R.string.kds_please_update_devices, displayName));
                Settings.putLong(timeStampKey, DateUtil.now().getTime());
            }
        }
    };

    /**
     * Shared by this screen's dialogs. When one closes, it reapplies the fullscreen flags and
     * re-renders the view.
     */
    private DialogInterface.OnDismissListener mOnAlertDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            restoreFullscreenMode();
            invalidateView();
        }
    };

    private BroadcastReceiver mNewAppVerStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshing the status also refreshes the version title, which switches to "update
            // available" when the remote build is newer.
            updateConnectionStatus(null, null);
            if (mIsUpdateCheckRequestedByUser) {
                installUpdateOnDemand();
            }
        }
    };

    /**
     * Saves the selection and empties the list. Moving to DEFAULT cancels the rescan loop and
     * shows the orders again. Only then does it reopen update communication to the newly saved
     * servers.
     */
    private void onServerAddressesSelected(Set<String> serverAddresses) {
        DBKitchenDisplay.setServerIPAddresses(serverAddresses);
        clearServerList();
        setState(State.DEFAULT);
        KitchenDisplayClient.getInstance().reopenGettingUpdatesCommunication();
    }

    private void showConnectedDevices() {
        // Lists the names the client reports as connected, using a plain one-line row per device.
        ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, KitchenDisplayClient.getInstance().getConnectedDevicesNames());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.kitchen_display_connected_devices)
                .setAdapter(arrayAdapter, null)
                .setNeutralButton(R.string.app_general_dismiss, null)
                .show()
                .setOnDismissListener(mOnAlertDialogDismissListener);
    }

    private void stopReconnecting() {
        LogManager.log("KDS > Stop reconnecting");
        KitchenDisplayClient.getInstance().stopReconnecting();
    }

    /**
     * Reconnection runs only in DEFAULT. The search and server-choice states manage connections
     * through their own flow. Once a reconnect succeeds, update communication is reopened.
     */
    private void startReconnecting() {
        if (getState() != State.DEFAULT) {
            return;
        }

        LogManager.log("KDS > Start reconnecting");
        KitchenDisplayClient.getInstance().startReconnecting(new Callback<String>() {
            @Override
            public void onSuccess(String response) {
                KitchenDisplayClient.getInstance().reopenGettingUpdatesCommunication();
            }
        });
    }

    private State getState() {
        return mState;
    }

    /**
     * Setting the current state again is a no-op, so timers are not restarted. Entering
     * NO_CONNECTION starts the rescan loop; entering any other state cancels it.
     */
    private void setState(State state) {
        if (mState == state) {
            return;
        }

        mState = state;

        if (state == State.NO_CONNECTION) {
            startRefreshingServerList();
        } else {
            stopRefreshingServerList();
        }

        invalidateView();
    }

    /**
     * Each tick clicks rescan and then tries to reschedule itself. Trace: in NO_CONNECTION with no
     * servers, after 60 s the rescan click calls startSearchingForServers. That moves the state to
     * SEARCHING and cancels the handler. The following reschedule call then sees SEARCHING and
     * returns. The loop restarts only when the search result moves the state back to
     * NO_CONNECTION.
     */
    private void startRefreshingServerList() {
        if (getState() != State.NO_CONNECTION) {
            stopRefreshingServerList();
            return;
        }

        mAutoRescanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRescanButton.callOnClick();
                startRefreshingServerList();
            }
        }, SERVER_LIST_REFRESH_INTERVAL);
    }

    private void stopRefreshingServerList() {
        mAutoRescanHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        BroadcastManager.observeBroadcasts(observe, mKitchenDisplayClientConnectionStatusReceiver,
                KitchenDisplayClient.KDC_CONNECTION_SUCCESS,
                KitchenDisplayClient.KDC_CONNECTION_ERROR);

        BroadcastManager.observeBroadcast(observe, KitchenDisplayClient.KDC_SEARCH_FOR_SERVERS_SUCCEEDED, mKitchenDisplayClientSearchForServerSucceededReceiver);
        BroadcastManager.observeStickyBroadcast(observe, OrderInfo.KITCHEN_DISPLAY_ORDER_INFO_DID_ARRIVE, mKitchenDisplayOrderInfoDidArriveReceiver);

        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBKitchenDisplayDevice.class), mKitchenDisplayClientDataDidChangeReceiver);

        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBCompany.class), mCompanyDataDidChangeReceiver);

        BroadcastManager.observeBroadcast(observe, Updater.DOWNLOAD_PERMISSION_GRANTED, mDownloadPermissionGrantedReceiver);
        BroadcastManager.observeBroadcast(observe, "KDS_PROTOCOL_VERSION_ERROR_EVENT", mProtocolVersionErrorListener);

        BroadcastManager.observeBroadcast(observe, SyncManager.NEW_APP_VER_STATUS_CHANGED, mNewAppVerStatusReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-renders on every resume so state changes made while paused show up.
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        // The device's theme style must be applied before inflating. This way the layout and the
        // two top bar colors read below resolve against that theme.
        activity.getTheme().applyStyle(DBKitchenDisplayDevice.currentDisplayDevice().getTheme().getStyleId(), true);

        View view = inflater.inflate(R.layout.fragment_kitchen_display, container, false);

        mBarAlertColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_kds_attention_color);
        mBarNormalColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_kds_background_color);

        mTopBarContainer = view.findViewById(R.id.top_bar_container);
        mStatusTextView = (TextView) view.findViewById(R.id.status_text_view);
        mCountTextView = (TextView) view.findViewById(R.id.count_text_view);
        mRecallModeButton = (MaterialGlyphButton) view.findViewById(R.id.recall_mode_button);
        mInfoButton = view.findViewById(R.id.info_button);
        mConnectionResetButton = (Button) view.findViewById(R.id.reset_connection_button);

        mContentContainer = (KeyInputReadyFrameLayout) view.findViewById(R.id.content_container);
        // Lets the content container handle key events and report them to onKeyEvent, which
        // carries the bump bar commands.
        mContentContainer.setHandleKeyEvents(true);
        mContentContainer.setKeyInputListener(this);

        mWarningContainer = view.findViewById(R.id.error_container);
        mNetworkScanProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mRescanButton = (Button) view.findViewById(R.id.rescan_button);
        mConnectButton = (Button) view.findViewById(R.id.connect_button);
        mServerListView = (ListView) view.findViewById(R.id.server_list_view);
        mServerListInstructionTextView = (TextView) view.findViewById(R.id.server_list_instruction_text_view);
        mSearchServerTitleTextView = (TextView) view.findViewById(R.id.search_server_title_text_view);
        mTermsAndPrivacyTextView = (TextView) view.findViewById(R.id.terms_and_privacy_text_view);
        mDeviceInfoTextView = (TextView) view.findViewById(R.id.device_info_text_view);

        mRecallModeButton.setOnClickListener(mRecallModeButtonOnClickListener);

        mInfoButton.setOnClickListener(mInfoButtonOnClickListener);
        mConnectionResetButton.setOnClickListener(mConnectionResetOnClickListener);

        mRescanButton.setOnClickListener(mRescanButtonOnClickListener);
        mConnectButton.setOnClickListener(mConnectButtonOnClickListener);
        mServerListView.setOnItemClickListener(mServerListViewOnItemClickListener);

        if (getNavigationFragment() != null){
            getNavigationFragment().setNavigationBarHiddenAnimated(true, false);
        }

        mOrdersFragment.setListener(this);
        // replace keeps a single orders fragment in the container even when the view is created
        // again.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.content_container, mOrdersFragment)
                .commit();

        invalidateView();

        // Runs on each view creation but only acts once, guarded by a stored flag.
        createHomeScreenShortcutIfNeeded();

        Spannable termsAndPrivacySpan = getTermAndPrivacySpan();
        mTermsAndPrivacyTextView.setText(termsAndPrivacySpan);
        // LinkMovementMethod is needed for the clickable spans in the label to react to taps.
        mTermsAndPrivacyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogManager.log("KDS > View created");
        updateNavigationBarAppearance(false, null);
        // getView() is non-null only after onCreateView has returned. updateConnectionStatus
        // returns early without a view, so the initial status title is set here.
        updateConnectionStatus(null, null);
    }

    /**
     * Builds the terms and privacy label with two clickable ranges. Each range opens the matching
     * web view dialog in the child fragment manager, tagged with the dialog type's name.
     */
    private Spannable getTermAndPrivacySpan() {
        String text = getString(R.string.customer_display_terms_and_privacy_label);
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);

        ClickableSpan termsClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                InfoWebViewDialog.Type type = InfoWebViewDialog.Type.TermsOfUse;
                InfoWebViewDialog infoWebViewDialog = new InfoWebViewDialog();
                infoWebViewDialog.setType(type).show(getChildFragmentManager(), type.name());
            }
        };

        ClickableSpan privacyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                InfoWebViewDialog.Type type = InfoWebViewDialog.Type.PrivacyPolicy;
                InfoWebViewDialog infoWebViewDialog = new InfoWebViewDialog();
                infoWebViewDialog.setType(type).show(getChildFragmentManager(), type.name());
            }
        };

        // The terms span covers characters 35 to 47 and the privacy span runs from index 52 to the
        // end. These offsets are fixed, so they only match while the localized label keeps that
        // layout.
        spannable.setSpan(termsClickableSpan, 35, 48, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(privacyClickableSpan, 52, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    @Override
    protected int getActiveFragmentUiVisibility() {
        // Tells the base fragment to keep the device bars hidden with the full screen flags while
        // this screen is active.
        return ICDevice.fullScreenUiFlags();
    }

    @Override
    protected int getCheckUiVisibilityFlag() {
        return ICDevice.fullScreenUiCheckFlags();
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Restores server connections each time the base fragment initializes this module.
        restoreConnections();
    }

    private void restoreConnections() {
        // Existing update connections are closed first, so the reopen below starts from a closed
        // client. With no saved servers, a search starts instead.
        KitchenDisplayClient.getInstance().closeGettingUpdatesCommunication();

        if (DBKitchenDisplay.getServerIPAddresses().isEmpty()) {
            startSearchingForServers();
        } else {
            // Reopen the connections after a short delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    KitchenDisplayClient.getInstance().reopenGettingUpdatesCommunication();
                }
            }, 1500);
        }
    }

    private void restoreFullscreenMode() {
        if (getView() != null) {
            // Needs the view because the bar flags are applied to it; without a view nothing is
            // done.
            ICDevice.showDeviceBars(getView(), ICDevice.fullScreenUiFlags(), true, false, null, null);
        }
    }

    private void createHomeScreenShortcutIfNeeded() {
        if (Settings.getBool(HOME_SCREEN_SHORTCUT_CREATED)) {
            return;
        }

        ICAppearanceManager.createHomeScreenShortcut(RootActivity.class, R.mipmap.ic_launcher);
        // commitBool is used so the flag is saved and the shortcut is not created again on the
        // next launch.
        Settings.commitBool(HOME_SCREEN_SHORTCUT_CREATED, true);
    }

    private void startSearchingForServers() {
        LogManager.log("KDS > Start searching for server");
        // The state is set to SEARCHING first. updateConnectionStatus then shows the plain version
        // bar, because the failure alert appears only in DEFAULT. Reconnect attempts stop before
        // the scan begins.
        setState(State.SEARCHING);
        updateConnectionStatus(null, null);
        stopReconnecting();
        KitchenDisplayClient.getInstance().searchForAvailableServers();
    }

    /**
     * Exact, case-sensitive string match against the saved server addresses.
     */
    private boolean isExistingServerAddress(String address) {
        for (String existingAddress : DBKitchenDisplay.getServerIPAddresses()) {
            if (address.equals(existingAddress)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false before any list has been shown, while the adapter is still null. Otherwise it
     * is true if any listed address is already saved, which lets invalidateView enable connect for
     * preselected servers.
     */
    private boolean hasExistingServerAddresses() {
        if (mServerListView.getAdapter() == null) {
            return false;
        }

        ArrayAdapter adapter = (ArrayAdapter) mServerListView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            String str = (String) adapter.getItem(i);
            if (isExistingServerAddress(str)) {
                return true;
            }
        }

        return false;
    }

    private void onServerListReceived(final List<String> serversAddresses) {
        // Each row rendered checks whether its address is saved. It then sets both the checkbox
        // and the list's checked position, so saved servers count as selected when connect
        // collects checked rows.
        final ArrayAdapter arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_kitchen_display_server_address, R.id.server_ip_address_text_view, serversAddresses) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(R.id.server_check_box);
                boolean isExistingServerAddress = isExistingServerAddress(serversAddresses.get(position));
                checkBox.setChecked(isExistingServerAddress);
                mServerListView.setItemChecked(position, isExistingServerAddress);
                return view;
            }
        };

        mServerListView.setAdapter(arrayAdapter);
        invalidateView();
    }

    private void onServersFound() {
        // Stops the auto-rescan so the found list is not wiped while the user chooses.
        stopRefreshingServerList();
        invalidateView();
    }

    private void clearServerList() {
        // An empty adapter rather than null, so later code reads a count of zero rows.
        ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1);
        mServerListView.setAdapter(arrayAdapter);
        invalidateView();
    }

    private void setWallPaperForCurrentCompany() {
        DBCompany company = DBCompany.currentCompany();
        // With no current company there is no wallpaper to apply, and the current one is kept.
        if (company == null) {
            return;
        }

        ICAppearanceManager.setWallPaper(company.getWallpaperId());
    }

    /**
     * Null arguments are filled from the saved addresses and the client's failure count. Recall
     * mode skips this so the recall title is kept. Example: 3 saved servers, 1 failed, state
     * DEFAULT gives "1 out of 3 servers unreachable, reconnecting..." on the alert color. Zero
     * failures, or a non-DEFAULT state, shows the version bar.
     */
    private void updateConnectionStatus(Integer expectedConnections, Integer failedConnections) {
        if (getView() == null || mIsRecallMode) {
            return;
        }

        if (expectedConnections == null) {
            expectedConnections = DBKitchenDisplay.getServerIPAddresses().size();
        }

        if (failedConnections == null) {
            failedConnections = KitchenDisplayClient.getInstance().getFailedConnectionsCount();
        }

        if (failedConnections != 0 && getState() == State.DEFAULT) {
            // Locale.US keeps the number format the same whatever the device language.
            String alert = String.format(Locale.US, "%d out of %d servers unreachable, reconnecting...", failedConnections, expectedConnections);
            updateNavigationBarAppearance(true, alert);
        } else {
            updateNavigationBarAppearance(false, null);
        }
    }

    private void updateNavigationBarAppearance(boolean isAlert, String title) {
        LogManager.log("KDS > Updating navigation bar, alert state: %s, title: %s", isAlert, title);
        // An empty or null title falls back to version text. When the remote build is higher than
        // the installed build, it shows "update available" with the remote version name; otherwise
        // it shows "v" plus the installed version.
        if (TextUtils.isEmpty(title)) {
            if (Settings.getRemoteAppVersion() > LocalizationManager.getAppBuild()) {
                title = LocalizationManager.getString(R.string.app_update_available) + ": v" + Settings.getRemoteAppVersionName();
            } else {
                title = String.format("v%s", LocalizationManager.getAppVersion());
            }
        }

        // The null checks allow this to run before onCreateView has bound the views.
        if (mStatusTextView != null) {
            mStatusTextView.setText(title);
        }

        if (mTopBarContainer != null) {
            mTopBarContainer.setBackgroundColor(isAlert ? mBarAlertColor : mBarNormalColor);
        }
    }

    /**
     * An empty value from the orders fragment means recall mode. Example: "5" leaves recall mode
     * and shows 5; "" enters recall mode. When the mode flips, the key buffer is cleared so
     * partial input from one mode does not carry into the other.
     */
    @Override
    public void updateQueueCount(String value) {
        if (getView() == null) {
            return;
        }

        boolean isRecallModeChanged = TextUtils.isEmpty(value) != mIsRecallMode;
        if (isRecallModeChanged) {
            mContentContainer.clearBuffer();
        }

        mIsRecallMode = TextUtils.isEmpty(value);
        mCountTextView.setText(value);

        invalidateView();
    }

    /**
     * Sets every widget from the current state. DEFAULT shows the orders and the top bar.
     * SEARCHING shows the progress bar and the searching title. NO_CONNECTION shows rescan and
     * connect, plus either the server list with instructions or the "no servers found" title.
     * Device info and the terms label appear in both non-DEFAULT states.
     */
    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        boolean isDefaultState = getState() == State.DEFAULT;
        boolean isNoConnectionState = getState() == State.NO_CONNECTION;
        boolean isSearchingState = getState() == State.SEARCHING;
        boolean isNoConnectionOrSearchingState = isNoConnectionState || isSearchingState;
        boolean hasServersFound = mServerListView != null && mServerListView.getAdapter() != null && mServerListView.getAdapter().getCount() > 0;
        boolean shouldShowServerListInstruction = isNoConnectionOrSearchingState && hasServersFound;
        boolean showSearchTitle = isSearchingState || (isNoConnectionState && !hasServersFound);
        int searchTitleStringResource = R.string.customer_display_searching_for_server;

        mContentContainer.setVisibility(isDefaultState ? View.VISIBLE : View.GONE);
        mWarningContainer.setVisibility(isNoConnectionOrSearchingState ? View.VISIBLE : View.GONE);
        mNetworkScanProgressBar.setVisibility(isSearchingState ? View.VISIBLE : View.GONE);

        // In non-DEFAULT states the top bar uses INVISIBLE rather than GONE, so it keeps its space
        // in the layout.
        mTopBarContainer.setVisibility(isDefaultState ? View.VISIBLE : View.INVISIBLE);

        mRescanButton.setVisibility(isNoConnectionState ? View.VISIBLE : View.GONE);
        mServerListInstructionTextView.setVisibility(shouldShowServerListInstruction ? View.VISIBLE : View.GONE);
        mConnectButton.setVisibility(isNoConnectionState ? View.VISIBLE : View.GONE);
        // Connect is enabled if a row is checked or if any listed address is already saved.
        mConnectButton.setEnabled(mServerListView.getCheckedItemCount() > 0 || hasExistingServerAddresses());
        mServerListView.setEnabled(isNoConnectionState);

        mSearchServerTitleTextView.setVisibility(showSearchTitle ? View.VISIBLE : View.GONE);
        // The title text is set in NO_CONNECTION too, but it is visible there only when no servers
        // were found.
        mSearchServerTitleTextView.setText(isSearchingState ? searchTitleStringResource : R.string.customer_display_no_servers_found);

        mDeviceInfoTextView.setText(ICDevice.getDisplayDeviceInfo());
        mDeviceInfoTextView.setVisibility(isDefaultState ? View.GONE : View.VISIBLE);
        mTermsAndPrivacyTextView.setVisibility(isNoConnectionOrSearchingState  ? View.VISIBLE : View.GONE);

        // Focus the visible content container so it receives key events from the bump bar.
        if (mContentContainer.getVisibility() == View.VISIBLE) {
            // Focus is requested only while the content container is visible, so bump bar keys
            // reach onKeyEvent.
            mContentContainer.requestFocus();
        }

        // Reset is disabled during a search or server choice and hidden in recall mode.
        mConnectionResetButton.setEnabled(!isNoConnectionOrSearchingState);
        mConnectionResetButton.setVisibility(!mIsRecallMode ? View.VISIBLE : View.GONE);
        mRecallModeButton.setIcon(mIsRecallMode ? R.string.ic_home : R.string.ic_restore);

        // Recall mode replaces the status bar with its own title; otherwise the connection status
        // is recomputed.
        if (mIsRecallMode) {
            updateNavigationBarAppearance(false, LocalizationManager.getString(R.string.kitchen_display_recall_mode_title));
        } else {
            updateConnectionStatus(null, null);
        }
    }

    private void onOrderInfoReceived(List<OrderInfo> orderInfos) {
        // A message without order infos is ignored, so the orders fragment keeps its current list.
        if (orderInfos == null) {
            return;
        }

        mOrdersFragment.onOrderInfoReceived(orderInfos);
    }

    /**
     * Ignored while a user-requested check is still pending. If a newer build is already known, it
     * goes straight to the prompt. Otherwise it sets the flag and runs a silent check, whose
     * result arrives through mNewAppVerStatusReceiver.
     */
    private void checkForUpdateOnDemand() {
        if (mIsUpdateCheckRequestedByUser) {
            return;
        }

        if (Settings.getRemoteAppVersion() > LocalizationManager.getAppBuild()) {
            installUpdateOnDemand();
        } else {
            LogManager.log("Checking for update");
            mIsUpdateCheckRequestedByUser = true;
            UpdateHelper.checkForUpdatesSilently();
        }
    }

    private void installUpdateOnDemand() {
        // The flag is cleared first, so later version status broadcasts do not open the prompt
        // again.
        mIsUpdateCheckRequestedByUser = false;

        if (mUpdater != null) {
            LogManager.log("Update download already in progress, ignore");
            return;
        }

        // The download URL is the webservice update base followed by the remote file name. The
        // same file name is passed as the local name.
        mUpdater = new Updater(getActivity(),Webservice.getInstance().getUpdateBaseUrl() + Settings.getRemoteAppFileName(), Settings.getRemoteAppFileName(), Settings.getRemoteAppVersionName());
        Updater.EventListener eventListener = new Updater.EventListener() {
            @Override
            public void onUpdateFileDownloaded(Updater updater, Uri localFileUri) {
                ICProgressDialog.dismiss();
                mUpdater = null;
                UpdateHelper.installUpdate(updater, localFileUri);
            }

            @Override
            public void onUpdateFileDownloadStarted(Updater updater) {
                ICProgressDialog.show(R.string.please_wait, R.string.downloading_update, 100);
            }

            @Override
            public void onUpdateFileDownloadProgress(Updater updater, int progress) {
                ICProgressDialog.updateProgress(progress);
            }

            @Override
            public void onStartCheckingForUpdate(Updater updater) {
            }

            @Override
            public void onRemoteVersionReceived(Updater updater, int remoteVersion, String remoteVersionName) {
            }

            @Override
            public void onUpdateError(Updater updater, Exception e) {
                // On error, the progress dialog closes and the Updater is released so a later
                // request can start. The error message closes itself after 3 s.
                ICProgressDialog.dismiss();
                mUpdater = null;
                final AlertDialog errorDialog = ICAlertDialog.error(e.getMessage());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        errorDialog.dismiss();
                    }
                }, UPDATE_MESSAGE_DISMISS_DELAY);
            }
        };

        mUpdater.setNotificationTitle(Settings.appBuildFlavor().getName());
        mUpdater.setListener(eventListener);
        // Re-checks the versions, because this can run after a silent check that found nothing
        // newer.
        boolean latestVersionInstalled = Settings.getRemoteAppVersion() <= LocalizationManager.getAppBuild();

        if (latestVersionInstalled) {
            final AlertDialog dialog = ICAlertDialog.confirm(LocalizationManager.getString(R.string.latest_version_installed), null, null,
                    R.string.app_general_ok, null, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mUpdater = null;
                        }
                    }, null);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mUpdater = null;
                    mOnAlertDialogDismissListener.onDismiss(dialogInterface);
                }
            });
            dialog.show();
            // Auto-closes after 3 s, but only if the dialog's window is still attached, meaning it
            // was not already dismissed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Window window = dialog.getWindow();
                    if (window != null && window.getDecorView().isAttachedToWindow()) {
                        dialog.dismiss();
                        mUpdater = null;
                    }
                }
            }, UPDATE_MESSAGE_DISMISS_DELAY);
        }

        else {
            // The download dialog closes itself after 5 s and drops the Updater. Pressing either
            // button clears that timer first, so the timeout cannot cancel an accepted download.
            // The positive button gets focus so a key press can accept. The shared dismiss
            // listener does not clear mUpdater, so a started download keeps its Updater.
            final Handler autoDismissHandler = new Handler();
            final AlertDialog updateDialog = ICAlertDialog.confirm(LocalizationManager.getString(R.string.new_version_available), LocalizationManager.getString(R.string.download_update, Settings.getRemoteAppVersionName()), R.string.app_general_cancel,
                R.string.download_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogManager.log("Update on demand cancelled");
                        autoDismissHandler.removeCallbacksAndMessages(null);
                        mUpdater = null;
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        autoDismissHandler.removeCallbacksAndMessages(null);
                        LogManager.log("Installing update on demand");
                        if (mUpdater != null) {
                            mUpdater.downloadUpdate();
                        }
                    }
                });
            updateDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
            updateDialog.setOnDismissListener(mOnAlertDialogDismissListener);
            updateDialog.show();
            autoDismissHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateDialog.dismiss();
                    mUpdater = null;
                }
            }, UPDATE_CONFIRMATION_DISMISS_DELAY);
        }
    }
    /**
     * Unknown keys are consumed and do nothing. Mode starts an update check. Every other command
     * goes to the orders fragment together with the typed buffer, and its return value decides
     * whether the key counts as handled.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event, String buffer) {
        DBKitchenDisplay.BumpBarCommand command = DBKitchenDisplay.BumpBarCommand.fromCode(event.getKeyCode());

        if (command == DBKitchenDisplay.BumpBarCommand.Unknown) {
            return true;
        }

        if (command == DBKitchenDisplay.BumpBarCommand.Mode) {
            LogManager.log("Received key command to check for update...");
            checkForUpdateOnDemand();
            return true;
        }

        return mOrdersFragment.processBumpBarCommand(command, buffer);
    }

    @Override
    public void onKeyInputCompleted(String buffer) {
    }
}
