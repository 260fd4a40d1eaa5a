/*
 * Hosts the app's root screen and coordinates it: it lays out the header, the module list and the
 * detail container, chooses which module is shown, and reacts to app-wide broadcasts about sync,
 * sessions, company switches, data changes, permissions and device requests.
 * setObservingBroadcasts registers the receivers; onCreate and onResume switch it on, and onPause
 * and onDestroy switch it off, so most reactions happen only while the activity is in the
 * foreground. The current module lives in the static sCurrentModule, which outlives a recreated
 * instance, and activateModule and setCurrentModule keep it, the list selection and the header in
 * step. Sync goes through SyncManager via startSyncInBackground, an autosync timer and the header
 * sync indicator. Login, PIN lock, log-out, database maintenance, app updates, and restart or
 * reboot are driven from here through dialogs and delayed handler posts.
 */
package com.velmeren.UI.RootPage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.commonsware.cwac.preso.PresentationFragment;
import com.commonsware.cwac.preso.PresentationHelper;
import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompanyHour;
import com.velmeren.DB.Models.DBCustomPaymentMethod;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBDeviceInfo;
import com.velmeren.DB.Models.DBDeviceOperation;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBDiscountAppliedToCategories;
import com.velmeren.DB.Models.DBDiscountAppliedToProductService;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeGoal;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBRegisterTask;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.AudioManager;
import com.velmeren.Helpers.DefaultExceptionHandler;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.NotificationManager;
import com.velmeren.Helpers.NotificationReceipt;
import com.velmeren.Helpers.RegisterTasksManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayProtocol;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayProtocol;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncProtocol;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncServer;
import com.velmeren.Helpers.UpdateHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.Syncronization.Specific.EntitiesSearchTask;
import com.velmeren.Syncronization.Specific.ValidateDeviceTask;
import com.velmeren.UI.CriticalOperation.CriticalOperationDialog;
import com.velmeren.UI.Login.LoginDialogFragment;
import com.velmeren.UI.Login.LoginFragment;
import com.velmeren.UI.Modules.CustomerDisplay.CustomerDisplayPresentation;
import com.velmeren.UI.Modules.Messages.MessagesFragment;
import com.velmeren.UI.Modules.Register.Payments.PaymentsFragmentDialog;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.Close.OfflineDrawerCloseFragment;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Settings.Detail.OnlineOrderFragment;
import com.velmeren.UI.RootPage.Info.AboutDialog;
import com.velmeren.UI.RootPage.Info.InfoPopUpWindow;
import com.velmeren.UI.RootPage.Info.InfoWebView.InfoWebViewDialog;
import com.velmeren.UI.RootPage.Info.Service.Operations.DbUploadingCriticalOperation;
import com.velmeren.UI.RootPage.Info.Service.ServiceDialog;
import com.velmeren.UI.RootPage.Sync.SyncDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Components.ScannerSearchView;
import com.velmeren.UI.Shared.Components.UserInterceptFrameLayout;
import com.velmeren.UI.Shared.Controls.SyncIndicator;
import com.velmeren.UserSession;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ICException;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;
import com.velmeren.isskit.Helpers.TimeZoneInfo;
import com.velmeren.isskit.Helpers.Updater;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.Webservice.ICJsonTask;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Implements the listener interfaces of the module list, the info pop-up, the PIN dialog, the
 * updater and the presentation helper, so each of those components calls back straight into this
 * activity.
 */
public class RootActivity extends Activity implements ModuleListFragment.EventListener,
        InfoPopUpWindow.EventListener, PincodeDialog.EventListener, Updater.EventListener,
        PresentationHelper.Listener {
    /**
     * Layout id of the container that module fragments are placed in; activateModule does nothing
     * while the inflated layout lacks a view with this id.
     */
    public static final int MODULE_DETAIL_CONTAINER_ID = R.id.module_detail_container;
    /**
     * Settings key rather than a field, so the lock state outlives this instance and a restart;
     * onCreate reads it after restoring a session to decide whether the PIN screen must be shown
     * first.
     */
    public static final String IS_SCREEN_LOCKED = "IS_SCREEN_LOCKED";
    /**
     * Persisted Settings key set when a company is picked during a location switch; if the app is
     * created again while it is still set, onCreate forces a log-out, and uploadAllData skips its
     * upload while it is true.
     */
    public static final String IS_LOCATION_SWITCH_IN_PROGRESS = "IS_LOCATION_SWITCH_IN_PROGRESS";
    /**
     * Broadcast sent after the back button has moved the task to the background, so other
     * components can react to the app leaving the screen.
     */
    public static final String BACK_BUTTON_DID_PRESS = "BACK_BUTTON_DID_PRESS";
    /**
     * Fragment tag for the database-maintenance CriticalOperationDialog;
     * performDatabaseMaintenance looks it up by this tag to dismiss an earlier dialog before it
     * shows a new one.
     */
    public static final String DB_SERVICE_DIALOG_TAG = "DB_SERVICE_DIALOG_TAG";
    /**
     * Key in mVisibleAlertsMap that marks an open time zone warning, so showTimeZoneWarning opens
     * at most one at a time.
     */
    public static final String TIME_ZONE_WARNING_ALERT = "TIME_ZONE_WARNING_ALERT";

    public static final int FULL_TO_AUTOSYNC_PERCENTAGE = 25;
    /**
     * Clock refresh period in milliseconds; the clock runnable uses it both for its first delay
     * and for each re-post, so the time text changes once per second.
     */
    public static final int CLOCK_UPDATE_INTERVAL = 1000;
    /**
     * Length in seconds of the countdown on the database service alert; it is also written into
     * the alert text, and when it runs out the alert accepts itself.
     */
    public static final int MAINTENANCE_COUNT_DOWN = 30;
    /**
     * Main-thread handler shared by the idle sign-out runnable and the delayed finishSync reset;
     * removeCallbacks on it cancels a pending idle sign-out.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Whether the receivers are currently registered. setObservingBroadcasts compares against it
     * to avoid registering or unregistering twice, and the device-operations receiver reads it to
     * decide whether to register itself again.
     */
    private boolean mIsObservingBroadcasts = false;
    /**
     * Registers or unregisters every receiver in one pass, with the same isObserving flag passed
     * to each call, so switching on and switching off always touch the same list of events. The
     * early return makes the repeated calls from onCreate and onResume harmless, and a receiver
     * added to one direction is added to both.
     */
    public void setObservingBroadcasts(boolean isObserving) {
        if (isObserving == mIsObservingBroadcasts) {
            return;
        }
        mIsObservingBroadcasts = isObserving;

        IntentActionsGroup intentActionsGroup = new IntentActionsGroup();

        // Every action in the user-permission group is routed to the one receiver, which simply
        // redraws the header.
        intentActionsGroup.addActions(IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
        BroadcastManager.observeBroadcasts(isObserving, mAccessPermissionChangeReceiver, intentActionsGroup.toArray());

        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBCompany.class), mCompanyDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBPartner.class), mPartnerDataDidChangeReceiver);
        BroadcastManager.observeBroadcasts(isObserving, mEmployeeDataDidChangeReceiver, SyncableEntity.getDataDidChangeEventName(DBEmployee.class), SyncableEntity.getDataDidChangeEventName(DBEmployeeGoal.class));
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBReceiptDesignerSettings.class), mReceiptDesignerSettingsReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBDiscountAppliedToCategories.class), mDiscountAppliedToCategoriesDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBDiscountAppliedToProductService.class), mDiscountAppliedToProductServiceDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBProductAttributes.class), mProductAttributesDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBMenuModifierSet.class), mMenuModifierSetDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, UserSession.SESSION_OPEN_EVENT, mSessionOpenReceiver);
        BroadcastManager.observeBroadcast(isObserving, UserSession.SESSION_CLOSE_EVENT, mSessionCloseReceiver);
        BroadcastManager.observeBroadcast(isObserving, UserSession.SESSION_RESTORED_EVENT, mSessionRestoredReceiver);
        // Sticky observation: a DB_SERVICE_REQUIRED request sent while the activity was paused is
        // delivered as soon as the receivers are registered again; the receiver clears the sticky
        // intent so each request is handled once.
        BroadcastManager.observeStickyBroadcast(isObserving, DBManager.DB_SERVICE_REQUIRED, mDbServiceRequestReceiver);
        BroadcastManager.observeBroadcast(isObserving, UserSession.USER_DID_SWITCH_ON_DEVICE_EVENT, mCurrentUserDidSwitchReceiver);
        BroadcastManager.observeBroadcast(isObserving, UserSession.COMPANY_WILL_SWITCH_EVENT, mCompanyWillSwitchReceiver);
        BroadcastManager.observeBroadcast(isObserving, UserSession.COMPANY_DID_SWITCH_EVENT, mCompanyDidSwitchReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncManager.SYNC_DID_START, mSyncDidStartReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncManager.SYNC_DID_STOP, mSyncDidEndReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncManager.SYNC_TASK_DID_FAIL, mSyncDidFailReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncManager.SYNC_TASK_DID_START, mSyncTaskDidStartReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncManager.SYNC_DID_PROGRESS, mSyncDidProgressReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncManager.SYNC_TASK_DATAPAGE_DID_CHANGE, mTaskDataPageDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, DBManager.MIGRATION_FAILED_ERROR, mDBMigrationFailedReceiver);
        BroadcastManager.observeBroadcast(isObserving, Module.ACTIVATE_MODULE_BROADCAST, mActivateModuleReceiver);
        BroadcastManager.observeBroadcast(isObserving, Module.DISPLAY_LAST_SYNC_ERROR, mDisplayLastSyncErrorReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBDeviceOperation.class), mDeviceOperationsDataDidChangeReceiver);
        // Advertisement, customer display, loyalty program and discount changes all share one
        // receiver, because each of them only needs the customer display clients told that
        // settings changed.
        BroadcastManager.observeBroadcasts(
                isObserving,
                mCustomerDisplayDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBAdvertisements.class),
                SyncableEntity.getDataDidChangeEventName(DBCustomerDisplay.class),
                SyncableEntity.getDataDidChangeEventName(DBLoyaltyProgram.class),
                SyncableEntity.getDataDidChangeEventName(DBDiscount.class)
        );
        // These three actions are plain string literals, so the senders elsewhere must use exactly
        // the same text for the events to arrive here.
        BroadcastManager.observeBroadcast(isObserving, ModuleListFragment.MODULE_LIST_DID_CHANGE, mModuleListDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncManager.NEW_APP_VER_STATUS_CHANGED, mNewAppVerStatusReceiver);
        BroadcastManager.observeBroadcast(isObserving, "INET_CONNECTION_STATUS_DID_CHANGE", mInetStatusDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, UserSession.LOG_OUT_REQUEST, mLogOutRequestReceiver);
        BroadcastManager.observeBroadcast(isObserving, UserSession.SIGN_OUT_REQUEST, mSignOutRequestReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncManager.SYNC_INTERVAL_DID_CHANGE, mSyncIntervalDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, Settings.SHOW_CLOCK_SETTINGS_DID_CHANGE, mShowClockSettingsDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, LocalSyncServer.SERVER_DID_START, mLocalSyncStateDidStartReceiver);
        BroadcastManager.observeBroadcast(isObserving, LocalSyncServer.SERVER_DID_STOP, mLocalSyncStateDidStopReceiver);
        BroadcastManager.observeBroadcast(isObserving, "PUSH_NOTIFICATION_DID_RECEIVE", mPushNotificationReceiver);
        BroadcastManager.observeBroadcast(isObserving, LocalSyncClient.LOCAL_SYNC_CLIENT_ERROR, mLocalSyncClientErrorReceiver);
        BroadcastManager.observeBroadcast(isObserving, UserSession.FORCE_LOGOUT_REQUESTED, mForceLogoutRequestReceiver);
        BroadcastManager.observeBroadcast(isObserving, DBProductService.PRODUCT_SYNC_SCENARIO_DID_FINISH, mProductSyncDidSyncListener);
        BroadcastManager.observeBroadcast(isObserving, ValidateDeviceTask.DEVICE_VALIDATED, mDeviceValidatedListener);
        // Version errors from the local sync, kitchen display and customer display protocols share
        // one receiver, which reads the intent action to tell them apart.
        BroadcastManager.observeBroadcasts(
                isObserving,
                mProtocolVersionErrorListener,
                LocalSyncProtocol.PROTOCOL_VERSION_ERROR_EVENT,
                KitchenDisplayProtocol.PROTOCOL_VERSION_ERROR_EVENT,
                CustomerDisplayProtocol.PROTOCOL_VERSION_ERROR_EVENT);
        BroadcastManager.observeBroadcast(isObserving, Settings.APP_RESTART_REQUEST, mAppRestartRequestListener);
        BroadcastManager.observeBroadcast(isObserving, Settings.APP_REBOOT_REQUEST, mAppRebootRequestListener);
        BroadcastManager.observeBroadcast(isObserving, "RUNTIME_PERMISSION_REQUEST", mRuntimePermissionRequestListener);
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.FAILED_INSERT_EVENT, mFailedDbInsertEventListener);
        BroadcastManager.observeBroadcast(isObserving, Settings.IDLE_TIMEOUT_DID_CHANGE, mIdleTimeoutDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, PaymentsFragmentDialog.TAG, mPaymentDialogStateReceiver);
        BroadcastManager.observeBroadcast(isObserving, "ONLINE_ORDER_DOWNLOAD_FINISHED", mOnlineOrderDownloadedReceiver);
        BroadcastManager.observeBroadcast(isObserving, "ACCOUNT_RECEIVABLE_ORDER_DOWNLOAD_FINISHED", mAccountReceivableOrderDownloadedReceiver);

        // Both of these are sticky: a time zone update or loyalty program change sent while the
        // receivers were off is delivered on registration, and the time zone receiver clears its
        // sticky intent after use.
        BroadcastManager.observeStickyBroadcast(isObserving, LocalizationManager.TIME_ZONE_UPDATE, mTimeZoneReceiver);
        BroadcastManager.observeStickyBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBLoyaltyProgram.class), mLoyaltyProgramDidChangeReceiver);
        // Order saves, updates and deletions share one receiver; it passes the action on so that a
        // deletion can be recognised when the reminder task is rebuilt.
        BroadcastManager.observeBroadcasts(isObserving, mOrderChangedReceiver,
                DBOrder.ORDER_DID_SAVE,
                DBOrder.ORDER_UPDATED,
                DBOrder.ORDER_DELETED
        );
        BroadcastManager.observeBroadcasts(isObserving, mOrderShippingInfoChangedReceiver, DBOrder.SHIPPING_INFO_CHANGED);
        BroadcastManager.observeBroadcasts(isObserving, mSmsStoreNumberReceiver, MessagesFragment.SMS_STORE_NUMBER_RECEIVED);
        BroadcastManager.observeBroadcasts(isObserving, mCustomerDisplayRegisteredReceiver, "CUSTOMER_DISPLAY_REGISTERED");
    }

    /**
     * On company data change the cached current company is cleared so the next read reloads it,
     * the kitchen display server is started, and customer display clients are told that settings
     * changed.
     */
    private BroadcastReceiver mCompanyDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBCompany.clearCurrentCompanyCache();

            KitchenDisplayServer.getInstance().start();
            CustomerDisplayServer.getInstance().notifyClientsSettingsDidChange();
        }
    };

    /**
     * Permission changes can alter what the header shows, such as the location switch button, so
     * the header is redrawn.
     */
    private BroadcastReceiver mAccessPermissionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    /**
     * Clears the cached partner and the last partner branding so both are loaded again on next
     * use.
     */
    private BroadcastReceiver mPartnerDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBPartner.clearCurrentPartnerCache();

            ICAppearanceManager.invalidateLastPartnerBranding(false);
        }
    };

    /**
     * Only display configurations start a full sync when a session opens; register configurations
     * start theirs from onLogin or from onCreate after a restored session.
     */
    private BroadcastReceiver mSessionOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Settings.isDisplayAppConfig()) {
                startSyncInBackground(ICSyncScenario.ScenarioType.FullSync);
            }
        }
    };

    /**
     * When a session closes, non-display configurations show the login dialog. After a forced
     * log-out with notification, an account-locked error follows one second later. The forced flag
     * is reset on every close, so the error appears at most once per forced log-out.
     */
    private BroadcastReceiver mSessionCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.log("+++++++++++ APP SESSION CLOSED +++++++++++");
            if (!Settings.isDisplayAppConfig()) {
                showLoginDialog();

                if (mLogoutWasForced) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ICAlertDialog.error(LocalizationManager.getString(R.string.account_locked));
                        }
                    }, 1000);
                }
                mLogoutWasForced = false;
            }
        }
    };

    /**
     * Clears sCurrentModule before activating the same module again; without that, activateModule
     * would take its same-module shortcut and only refresh the header instead of showing the
     * module fragment again.
     */
    private final BroadcastReceiver mSessionRestoredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Module currentModule = getCurrentModule();
            if (currentModule != null) {
                sCurrentModule = null;
                activateModule(currentModule, null);
            }
        }
    };

    /**
     * Header sync indicator, looked up in onCreate before the receivers are registered; the sync
     * receivers and the click listener all read and write its state.
     */
    private SyncIndicator mSyncIndicator;
    private BroadcastReceiver mSyncDidStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mSyncIndicator.setState(SyncIndicator.State.SYNCING);
        }
    };

    /**
     * When a sync stops, an open sync dialog is dismissed, and finishSync resets the indicator one
     * second later.
     */
    private BroadcastReceiver mSyncDidEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SyncDialog syncDialog = getSyncDialog();
            if (syncDialog != null) {
                syncDialog.dismissAllowingStateLoss();
            }
            finishSync();
        }
    };

    /**
     * Keeps at most one database service alert on screen: it is set right after the alert is shown
     * and cleared in the alert's dismiss listener.
     */
    private boolean mIsDbServiceAlertShown;

    public boolean isDbServiceAlertShown() {
        return mIsDbServiceAlertShown;
    }

    public void setDbServiceAlertShown(boolean isDbServiceAlertShown) {
        mIsDbServiceAlertShown = isDbServiceAlertShown;
    }

    /**
     * The sticky request is cleared first, or it would be delivered again each time the receivers
     * are re-registered in onResume. Non-register configurations run the maintenance at once with
     * no dialog, by calling execute(null); register configurations ask the user first.
     */
    private BroadcastReceiver mDbServiceRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastManager.clearStickyBroadcast(DBManager.DB_SERVICE_REQUIRED);

            boolean onDemand = intent.getBooleanExtra(DBManager.DB_SERVICE_REQUIRED_ON_DEMAND_KEY, false);
            if (!Settings.isRegisterAppConfig()) {
                new DatabaseServiceOperation(onDemand).execute(null);
            } else {
                processDbServiceInteractingWithUser(onDemand);
            }
        }

        // Ignores the request when no session is open or an alert is already up. On-demand
        // requests skip the prompt and go straight to maintenance with a dialog. Otherwise an
        // alert offers OK or a ten-minute snooze and counts down MAINTENANCE_COUNT_DOWN seconds
        // before accepting itself.
        private void processDbServiceInteractingWithUser(boolean onDemand) {
            if (!UserSession.getInstance().isOpened() || isDbServiceAlertShown()) {
                LogManager.log("Db service alert is not needed, ignored.");
                return;
            }

            if (onDemand) {
                performDatabaseMaintenance(true);
                return;
            }

            // Created on the thread running onReceive, so the snooze runnable posted to it runs on
            // that same thread.
            final Handler handler = new Handler();

            final String message = LocalizationManager.getString(R.string.db_service_is_needed);
            // The message string is a format pattern that takes the remaining seconds; the first
            // text uses the full 30 and the timer rewrites it every second.
            final AlertDialog alertDialog = new AlertDialog.Builder(RootActivity.this)
                    .setMessage(String.format(message, MAINTENANCE_COUNT_DOWN))
                    .setCancelable(false)
                    .setPositiveButton(R.string.app_general_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            performDatabaseMaintenance(false);
                        }
                    })
                    .setNegativeButton(R.string.snooze_ten_minutes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogManager.log("Snoozing Db service for 10 min...");
                            // The snooze sends the request again as a sticky broadcast after
                            // 600000 ms; if the activity is paused at that moment, the request
                            // waits and is delivered when the receivers are registered again.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BroadcastManager.sendStickyBroadcast(new Intent(DBManager.DB_SERVICE_REQUIRED));
                                }
                            }, 10 * 60 * 1000); // 10 minutes
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        // Any button press dismisses the alert, so this clears the shown flag and
                        // a later request can show a new alert.
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            setDbServiceAlertShown(false);
                        }
                    })
                    .create();

            // Counts down 30 seconds in one-second ticks. onTick turns the remaining milliseconds
            // into whole seconds with integer division and pads single digits: 9000 ms gives "9",
            // then "09", while 25000 ms gives "25".
            final CountDownTimer timer = new CountDownTimer(MAINTENANCE_COUNT_DOWN * 1000, 1000) {
                @Override
                public void onTick(long ms) {
                    String seconds = String.valueOf(ms / 1000);
                    if (seconds.length() == 1) {
                        seconds = "0" + seconds;
                    }
                    alertDialog.setMessage(String.format(message, seconds));
                }

                @Override
                public void onFinish() {
                    // Auto-accepts only if the activity is still alive, the alert is still showing
                    // and the flag is still set; if the user has already pressed a button the
                    // dialog is gone and nothing happens.
                    if (!isFinishing() && !isDestroyed() && alertDialog.isShowing() && isDbServiceAlertShown()) {
                        LogManager.log("Db service alert auto-closing...");
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    }
                }
            };

            // The flag is set after show and before the timer starts, so the onFinish check finds
            // it set unless the alert was dismissed in the meantime.
            alertDialog.show();
            setDbServiceAlertShown(true);
            timer.start();
        }
    };

    private BroadcastReceiver mSyncDidFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sync failures are ignored while the login dialog is on screen, so errors from an
            // unauthenticated state do not reach the indicator.
            if (getLoginDialog() != null) return;

            Exception error = (Exception) intent.getSerializableExtra(SyncManager.SYNC_ERROR_KEY);
            WebTask syncTask = (WebTask) intent.getSerializableExtra(SyncManager.SYNC_TASK_KEY);

            ICException exception = new ICException(error);
            if (exception.isTimeoutError()) {
                // stop sync on timeout errors
                SyncManager.getInstance().stop();
            } else {
                // Errors other than timeouts are kept on the indicator with the failing task, and
                // a later tap on the indicator or a DISPLAY_LAST_SYNC_ERROR broadcast shows them.
                mSyncIndicator.setLastErrorForTask(error, syncTask);
            }
        }
    };

    private BroadcastReceiver mSyncTaskDidStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mSyncIndicator.setState(SyncIndicator.State.SYNCING);
        }
    };

    private BroadcastReceiver mSyncDidProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Progress is treated as a fraction: the indicator gets the float, and the header bar
            // gets it times 100 cut to an int, so 0.426 becomes 42.
            final float progress = intent.getFloatExtra(SyncManager.SYNC_PROGRESS_KEY, 0);
            mSyncIndicator.setProgress(progress);
            setHorizontalSyncProgress((int) (progress * 100));
        }
    };

    /**
     * Acts only when pending device operations exist. It unregisters itself before stopping sync
     * so that further change events for the same table do not start a second run during
     * diagnostics. It registers again only when the diagnostics report success, and only if the
     * activity is still observing at that moment.
     */
    private BroadcastReceiver mDeviceOperationsDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<DBDeviceOperation> operationList = DBDeviceOperation.getPendingOperations(DBDeviceOperation.OperationType.Any);
            if (operationList.size() == 0) {
                return;
            }

            try {
                LogManager.log("Device operations received: %s, stopping sync to execute...", operationList.size());

                final BroadcastReceiver receiver = this;
                final String eventName = SyncableEntity.getDataDidChangeEventName(DBDeviceOperation.class);
                BroadcastManager.observeBroadcast(false, eventName, receiver);
                SyncManager.getInstance().stopSyncAndRunAction(new Runnable() {
                    @Override
                    public void run() {
                        Diagnostics.performDiagnosticsOnDemand(new Callback<Object>() {
                            @Override
                            public void onSuccess(Object result) {
                                // Passing mIsObservingBroadcasts rather than true keeps the
                                // receiver off if the activity was paused while diagnostics ran.
                                BroadcastManager.observeBroadcast(mIsObservingBroadcasts, eventName, receiver);
                            }
                        });
                    }
                });
            } catch (Exception e) {
                LogManager.log(e);
            }
        }
    };

    private BroadcastReceiver mTaskDataPageDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The current page number is carried under SYNC_PROGRESS_KEY, the same key that
            // progress broadcasts use; a missing value reads as page 0 of 0.
            WebTask task = (WebTask) intent.getSerializableExtra(SyncManager.SYNC_TASK_KEY);
            int currentPage = intent.getIntExtra(SyncManager.SYNC_PROGRESS_KEY, 0);
            int totalPages = intent.getIntExtra(SyncManager.SYNC_DATAPAGE_COUNT_KEY, 0);
            mSyncIndicator.setDataPageInfo(task, currentPage, totalPages);
        }
    };

    private BroadcastReceiver mCurrentUserDidSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateCurrentUserData();
        }
    };

    /**
     * Tears down everything bound to the outgoing company: external display and peripherals, the
     * autosync timer, the running sync, the display servers and register tasks, the local sync
     * server, the local sync client unless this is the walk-in display configuration, and
     * notifications. It then clears the current module and resets all modules so none keep the old
     * company's state.
     */
    private BroadcastReceiver mCompanyWillSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceManager.setExternalDisplayEnabled(false);
            DeviceManager.closePeripherals();

            RootActivity.this.setIsAutosyncActive(false);
            SyncManager.getInstance().stop();
            stopDisplayServers();

            LocalSyncServer.getInstance().stop();

            if (!Settings.isAppConfig(Settings.APP_CONFIG_WALKIN_DISPLAY)) {
                LocalSyncClient.getInstance().stop();
            }

            NotificationManager.stop(null);

            setCurrentModule(null);
            Module.resetAll();
        }
    };

    private BroadcastReceiver mCompanyDidSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds company-specific state after the switch: endpoint, cookies, branding and
            // cached payment methods.
            setupEndPoint();
            invalidateWebViewsCache();

            ICAppearanceManager.invalidateLastPartnerBranding(false);

            // reset cached payment methods
            DBCustomPaymentMethod.invalidateCurrentList();

            // Reset so the integration manager stays not ready until
            // PRODUCT_SYNC_SCENARIO_DID_FINISH arrives for the new company.
            mIsCurrentCompanyProductSyncFinished = false;
            updateEZLinksInegrationManagerState();
            // Clearing the stored new-version info redraws the header only if a version was
            // recorded before.
            invalidateNewVersionStatus(null, null);
        }
    };

    private BroadcastReceiver mModuleListDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A changed module list can remove the current module, so the initial module is chosen
            // again from the refreshed list.
            activateInitialModule();
        }
    };

    /**
     * Set from NEW_APP_VER_STATUS_CHANGED. A non-null version turns the header title into an
     * update menu, and both values are needed to build the download in onUpdateButtonPressed.
     */
    private String mNewAppVersion = null;
    private String mNewAppFileName = null;

    private BroadcastReceiver mNewAppVerStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateNewVersionStatus(
                    intent.getStringExtra(SyncManager.NEW_APP_VER_INFO_KEY),
                    intent.getStringExtra(SyncManager.NEW_APP_NAME_INFO_KEY));
        }
    };

    private BroadcastReceiver mSyncIntervalDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // we want to reset the timer using the new interval
            setIsAutosyncActive(false);
            // setIsAutosyncActive returns early when the state does not change, so switching off
            // first is what removes the pending runnable; switching on then posts it again with
            // the new getSyncInterval.
            setIsAutosyncActive(true);
        }
    };

    /**
     * Mirrors whether the clock runnable is scheduled, so setClockVisible can skip calls that
     * change nothing.
     */
    private boolean mIsClockVisible = false;

    private BroadcastReceiver mShowClockSettingsDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag arrives as a Serializable extra and is unboxed by the cast.
            boolean showClock = (boolean) intent.getSerializableExtra(Settings.SHOW_CLOCK);
            setClockVisible(showClock);
        }
    };

    private BroadcastReceiver mInetStatusDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = (boolean) intent.getSerializableExtra("INET_CONNECTION_AVAILABLE_KEY");
            mSyncIndicator.setOnline(isConnected);
        }
    };

    private BroadcastReceiver mLogOutRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLogOut();
        }
    };

    private BroadcastReceiver mSignOutRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSignOut();
        }
    };

    /**
     * Employee or goal changes clear web view cookies and refresh the name, email and goal shown
     * in the header.
     */
    private BroadcastReceiver mEmployeeDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // clear web views cache
            invalidateWebViewsCache();
            // refresh employee and goal data
            invalidateCurrentUserData();
        }
    };

    /**
     * Receipt designer changes drop the cached receipt settings so the next receipt reads the new
     * design.
     */
    private BroadcastReceiver mReceiptDesignerSettingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ReceiptSettings.resetCache();
        }
    };

    /**
     * Clears the cached category list of discounts so the next lookup reloads it.
     */
    private BroadcastReceiver mDiscountAppliedToCategoriesDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBDiscount.clearCachedCategories();
        }
    };

    /**
     * Clears the cached product list of discounts so the next lookup reloads it.
     */
    private BroadcastReceiver mDiscountAppliedToProductServiceDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBDiscount.clearCachedProducts();
        }
    };

    /**
     * Clears the cached required product attributes so the next lookup reloads them.
     */
    private BroadcastReceiver mProductAttributesDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBProductService.clearRequiredAttributes();
        }
    };

    /**
     * Clears the cached required modifiers so the next lookup reloads them.
     */
    private BroadcastReceiver mMenuModifierSetDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBProductService.clearRequiredModifiers();
        }
    };

    /**
     * A failed migration brings the path of the failed database file with it; the alert offers to
     * upload that file through uploadBackupDBFile, and Cancel just closes the alert.
     */
    private BroadcastReceiver mDBMigrationFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String backupFilePath = intent.getStringExtra(DBManager.FAILED_DB_PATH_KEY);
            DialogInterface.OnClickListener uploadListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    uploadBackupDBFile(backupFilePath);
                }
            };
            new AlertDialog.Builder(RootActivity.this)
                    .setTitle(R.string.app_general_error)
                    .setMessage(R.string.migration_failed_message)
                    .setPositiveButton(R.string.app_general_upload, uploadListener)
                    .setNegativeButton(R.string.app_general_cancel, null)
                    .show();
        }
    };

    private BroadcastReceiver mDisplayLastSyncErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The last error is shown only while the indicator is in the ERROR state; in any other
            // state the request does nothing.
            if (mSyncIndicator != null && mSyncIndicator.getState() == SyncIndicator.State.ERROR) {
                mSyncIndicator.showLastSyncError();
            }
        }
    };

    private BroadcastReceiver mActivateModuleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The module type and an optional user-info map come as extras; a null type or an
            // unknown module makes activateModuleType return without doing anything.
            Module.Type moduleType = (Module.Type) intent.getSerializableExtra(Module.ACTIVATE_MODULE_KEY_FOR_TYPE);
            Map<String, Object> userInfo = (HashMap<String, Object>)
                    intent.getSerializableExtra(Module.ACTIVATE_MODULE_USER_INFO);
            activateModuleType(moduleType, userInfo);
        }
    };

    private BroadcastReceiver mCustomerDisplayDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The server is started and the external display enabled before notifying, so clients
            // get the change even if the server was stopped, for example after a company switch.
            CustomerDisplayServer.getInstance().start();
            DeviceManager.setExternalDisplayEnabled(true);

            CustomerDisplayServer.getInstance().notifyClientsSettingsDidChange();
        }
    };

    /**
     * Marks the current company's product sync as finished and recomputes the integration
     * manager's readiness, which depends on this flag.
     */
    protected BroadcastReceiver mProductSyncDidSyncListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mIsCurrentCompanyProductSyncFinished = true;
            updateEZLinksInegrationManagerState();
        }
    };

    /**
     * After the device is validated, notifications start and the company time zone from the
     * backend is checked against the device's.
     */
    protected BroadcastReceiver mDeviceValidatedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager.start(null);

            String companyTimeZone = intent.getStringExtra(ValidateDeviceTask.COMPANY_TIME_ZONE_ID_KEY);

            checkCompanyTimeZone(companyTimeZone);
        }
    };

    /**
     * Handles version errors from the three network protocols. A zero incompatible version with a
     * sender time zone means a time zone mismatch rather than a version problem. Non-register
     * configurations silently take the sender's time zone; register configurations show a warning,
     * deduplicated while it is on screen and, for version errors, rate-limited per event and
     * sender.
     */
    protected BroadcastReceiver mProtocolVersionErrorListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventName = intent.getAction();
            if (eventName == null) {
                return;
            }

            int incompatibleVersion = intent.getIntExtra(ICProtocolMessage.PROTOCOL_INCOMPATIBLE_VERSION_KEY, 0);
            int currentVersion = intent.getIntExtra(ICProtocolMessage.PROTOCOL_CURRENT_VERSION_KEY, 0);
            String senderName = intent.getStringExtra(ICProtocolMessage.PROTOCOL_SENDER_NAME_KEY);
            String senderTimeZone = intent.getStringExtra(ICProtocolMessage.PROTOCOL_SENDER_TIME_ZONE_KEY);

            // Example: incompatibleVersion 0 and senderTimeZone set gives a mismatch;
            // incompatibleVersion 7 with a time zone set gives a version error.
            boolean isTimeZoneMismatch = (incompatibleVersion == 0) && !TextUtils.isEmpty(senderTimeZone);

            // Non-register configurations show no alert at all: on a mismatch they ask to adopt
            // the sender's time zone and ignore a failure, and version errors are dropped.
            if (!Settings.isRegisterAppConfig()) {
                if (isTimeZoneMismatch) {
                    LocalizationManager.setDeviceTimeZoneWithPermission(
                            TimeZone.getTimeZone(senderTimeZone),
                            new Callback<TimeZone>() {
                                @Override
                                public void onError(Exception e) {
                                    // ignore the error
                                }
                            });
                }

                return;
            }

            if (TextUtils.isEmpty(senderName)) {
                senderName = "Network device";
            }

            // One key per event, sender and kind of alert: event "E" from sender "Front Desk 2"
            // with a time zone mismatch gives "E_frontdesk2_TZ", and the same version error gives
            // "E_frontdesk2".
            String alertMessageKey = String.format("%s_%s%s",
                    eventName,
                    senderName.toLowerCase().replace(" ", ""),
                    isTimeZoneMismatch ? "_TZ" : "");
            if (mVisibleAlertsMap.get(alertMessageKey) != null) {
                // this alert is already on the screen
                return;
            }

            // Minimum minutes between repeated version alerts: 15 for the local sync protocol, 5
            // for the display protocols.
            int updateAlertMinInterval;
            if (LocalSyncProtocol.PROTOCOL_VERSION_ERROR_EVENT.equals(eventName)) {
                updateAlertMinInterval = 15;
            } else {
                updateAlertMinInterval = 5;
            }

            String alertMessage;
            if (isTimeZoneMismatch) {
                alertMessage = LocalizationManager.getString(R.string.time_zone_warning_message_local_network, senderName,
                        TimeZoneInfo.getFormattedTimeZoneName(TimeZone.getTimeZone(senderTimeZone)),
                        LocalizationManager.getCurrentTimeZoneInfo());
            } else {
                // When the incompatible version is higher than ours the message asks to update the
                // client, otherwise the server; both messages use the sender name.
                if (incompatibleVersion > currentVersion) {
                    alertMessage = LocalizationManager.getString(R.string.version_error_update_client_format, senderName, senderName);
                } else {
                    alertMessage = LocalizationManager.getString(R.string.version_error_update_server_format, senderName);
                }
            }

            // The last alert time is stored in Settings under the alert key plus a suffix, so
            // throttling survives restarts. Example: last shown 10 minutes ago, a local sync error
            // is held back because 10 > 15 fails, while a display error is shown because 10 > 5.
            // Time zone mismatches skip the throttle.
            String dateStoreKey = String.format("%s%s", alertMessageKey, Settings.LAST_ALERT_TIME_KEY_SUFFIX);
            long minutesSinceLastAlert = DateUtil.dateDifference(new Date(Settings.getLong(dateStoreKey)), TimeUnit.MINUTES);
            if (isTimeZoneMismatch || minutesSinceLastAlert > updateAlertMinInterval) {
                AlertDialog alertDialog = ICAlertDialog.warning(alertMessage);
                // Removing the key on dismiss lets the same alert appear again later; the map
                // holds it only while it is open.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mVisibleAlertsMap.remove(alertMessageKey);
                    }
                });
                mVisibleAlertsMap.put(alertMessageKey, alertDialog);
                Settings.putLong(dateStoreKey, DateUtil.now().getTime());
            }
        }
    };

    /**
     * Clears the sticky update first so it is not delivered again on re-registration, then resets
     * cached localization. Checkout-capable configurations tell the display and local sync clients
     * and broadcast a company data change, which this activity also handles in
     * mCompanyDataDidChangeReceiver.
     */
    private BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastManager.clearStickyBroadcast(LocalizationManager.TIME_ZONE_UPDATE);

            LocalizationManager.resetCache();
            if (Settings.isCheckoutCapableAppConfig()) {
                CustomerDisplayServer.getInstance().notifyClientsSettingsDidChange();
                KitchenDisplayServer.getInstance().notifyClientsSettingsDidChange();

                LocalSyncServer.getInstance().notifyClientsSettingsDidChange();

                IntentBuilder.dataDidChange(DBCompany.class).broadcast();
            }
        }
    };

    private BroadcastReceiver mLoyaltyProgramDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No current program means nothing to reset; otherwise its time-frame settings are
            // recomputed for the new data.
            DBLoyaltyProgram program = DBLoyaltyProgram.currentProgram();
            if (program == null) {
                return;
            }

            program.resetLoyaltyTimeFrameSettings();
        }
    };

    private BroadcastReceiver mOrderChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DBOrder order = (DBOrder) intent.getSerializableExtra(DBOrder.ORDER_KEY);

            // A finalized order changes today's sales, so the header goal is refreshed.
            if (order.isFinalized()) {
                invalidateCurrentUserData();
            }

            createSendToKitchenInTimeTaskIfNeeded(order, action);
        }
    };

    private BroadcastReceiver mOrderShippingInfoChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Counts unprocessed online orders again and sends that as an absolute badge value;
            // IS_INCREMENTAL false tells the module list to replace the count rather than add to
            // it.
            long ordersCount = DBOrder.getNotProcessedOnlineOrdersCount();
            IntentBuilder.moduleBadgeCountDidChange(Module.Type.ORDERS, ordersCount)
                    .putExtra(ModuleListFragment.IS_INCREMENTAL, false)
                    .broadcast();
        }
    };

    private final BroadcastReceiver mSmsStoreNumberReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only layouts that contain the SMS container show the number; an empty or missing
            // number clears the text instead of showing "SMS".
            if (mSmsStoreNumberContainer != null) {
                String storeNumber = intent.getStringExtra(MessagesFragment.SMS_STORE_NUMBER_KEY);
                mSmsStoreNumberTextView.setText(TextUtils.isEmpty(storeNumber) ?
                        ""
                        : String.format("SMS %s", LocalizationManager.formatPhoneNumber(storeNumber)));
            }
        }
    };
    private final BroadcastReceiver mCustomerDisplayRegisteredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBCompany.customerDisplayRegisteredHandler();
        }
    };

    protected BroadcastReceiver mAppRestartRequestListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartApp();
        }
    };

    protected BroadcastReceiver mAppRebootRequestListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            rebootDevice();
        }
    };

    /**
     * Request code and permissions come as extras. An optional propagate flag is stored by request
     * code so onRequestPermissionsResult can attach it to the result broadcast. Nothing is
     * requested when the list is null or empty.
     */
    protected BroadcastReceiver mRuntimePermissionRequestListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int requestCode = intent.getIntExtra("EXTRA_RUNTIME_PERMISSION_REQUEST_ID", 0);
            String[] permissionsList = intent.getStringArrayExtra("EXTRA_RUNTIME_PERMISSIONS_LIST");

            if (intent.hasExtra("PROPAGATE_EVENT")) {
                mPropagateEventMap.put(requestCode, intent.getBooleanExtra("PROPAGATE_EVENT", false));
            }

            if (permissionsList != null && permissionsList.length > 0) {
                ActivityCompat.requestPermissions(RootActivity.this, permissionsList, requestCode);
            }
        }
    };

    protected BroadcastReceiver mFailedDbInsertEventListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceManager.recordException("Entity failed to save");
            DeviceManager.recordAnalyticsEvent("db_insertion_failed");
        }
    };

    private BroadcastReceiver mIdleTimeoutDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Enabling restarts the idle countdown, which applies only to register configurations
            // whose company has idle timeout on; disabling removes any pending sign-out.
            boolean isIdleTimeoutEnabled = (boolean) intent.getSerializableExtra("IDLE_TIMEOUT");
            if (isIdleTimeoutEnabled) {
                resetInactivityTimer();
            } else {
                mHandler.removeCallbacks(mTimeOutRunnable);
            }
        }
    };

    /**
     * While the payment dialog is open the running sync is paused and mIsSyncAllowed blocks new
     * ones, including autosync and indicator taps; closing it resumes the sync and allows new ones
     * again.
     */
    protected BroadcastReceiver mPaymentDialogStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isOpened = intent.getBooleanExtra(PaymentsFragmentDialog.EXTRA_IS_OPENED, false);
            if (isOpened) {
                mIsSyncAllowed = false;
                SyncManager.getInstance().pause();
            } else {
                mIsSyncAllowed = true;
                SyncManager.getInstance().resume();
            }

            LogManager.log("Payment dialog is %s, sync is %sALLOWED",
                    isOpened ? "OPENED" : "CLOSED",
                    mIsSyncAllowed ? "" : "NOT ");
        }
    };

    /**
     * Ignores an empty id list and companies that cannot receive online orders. Otherwise it may
     * play a sound, loads the orders by id, links each item back to its order, optionally prints a
     * notification slip, and rebuilds the kitchen reminder task. It then sends a badge change
     * equal to the number of downloaded ids.
     */
    protected BroadcastReceiver mOnlineOrderDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Integer> downloadedOrdersIds = intent.getIntegerArrayListExtra(EntitiesSearchTask.ENTITIES_IDS);
            if (downloadedOrdersIds == null || downloadedOrdersIds.isEmpty()) {
                return;
            }

            if (!DBCompany.canReceiveOnlineOrders()) {
                return;
            }

            if (Settings.getBool(Settings.ONLINE_ORDER_AUDIBLE_SOUND)) {
                AudioManager.notificationRingtone();
            }

            List<DBOrder> orders = DBOrder.queryForAllWithFieldIn(DBOrder.class,
                    "id", downloadedOrdersIds.toArray()).execute();

            boolean printNotificationSlip = Settings.getBool(Settings.ONLINE_ORDER_NOTIFICATION_SLIP);
            for (DBOrder order : orders) {
                // assign order to items
                for (DBOrderItem orderItem : order.getItems()) {
                    // Each item gets its order set and is saved without relations, so only the
                    // item row is written.
                    orderItem.setOrder(order);
                    orderItem.saveWithoutRelations();
                }

                if (printNotificationSlip) {
                    // The slip type is read as a stored id that defaults to Short's id; Short and
                    // any other value print the short notification, and only Full prints the
                    // merchant copy receipt.
                    final OnlineOrderFragment.NotificationSlipType notificationSlipType =
                            OnlineOrderFragment.NotificationSlipType.fromId(
                            Settings.getInt(Settings.ONLINE_ORDER_NOTIFICATION_SLIP_TYPE, OnlineOrderFragment.NotificationSlipType.Short.id));

                    switch (notificationSlipType) {
                        case Full:
                            OrderDetailsDialog.printReceiptForOrder(order, new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT, ReceiptSettings.ReceiptType.MERCHANT_COPY), getFragmentManager());
                            break;
                        case Short:
                        default:
                            NotificationReceipt.printForOnlineOrder(order);
                            break;
                    }
                }

                createSendToKitchenInTimeTaskIfNeeded(order, intent.getAction());
            }

            // Unlike the shipping-info receiver, no IS_INCREMENTAL false extra is added here, so
            // the id count is sent as a change to the badge.
            IntentBuilder.moduleBadgeCountDidChange(Module.Type.ORDERS, downloadedOrdersIds.size())
                    .broadcast();
        }
    };

    protected BroadcastReceiver mAccountReceivableOrderDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each account receivable download sends a badge change of one order.
            IntentBuilder.moduleBadgeCountDidChange(Module.Type.ORDERS, 1L)
                    .broadcast();
        }
    };

    /**
     * Module list fragment found in onCreate; setCurrentModule, activateInitialModule and the list
     * callbacks depend on it being set.
     */
    private ModuleListFragment mModuleListFragment;
    private BroadcastReceiver mLocalSyncStateDidStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    };

    private BroadcastReceiver mLocalSyncStateDidStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private BroadcastReceiver mPushNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private BroadcastReceiver mLocalSyncClientErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Builds the toast text from the generic failure message plus the error's own message
            // when there is one, then tries to restore the local sync network again.
            String message = LocalizationManager.getString(R.string.walkin_failed_to_connect_to_server);
            Exception error = (Exception) intent.getSerializableExtra("error");
            if (error != null) {
                String errorMessage = error.getMessage();
                if (!TextUtils.isEmpty(errorMessage)) {
                    message += ": " + errorMessage;
                }
            }

            LogManager.log("LocalSyncClient error: %s", message);

            ICAlertDialog.toastError(message);

            restoreLocalSyncNetworkIfNeeded();
        }
    };

    private BroadcastReceiver mForceLogoutRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The notify extra defaults to true, so the account-locked error is shown unless the
            // sender sets it to false; mSessionCloseReceiver reads the flag.
            mLogoutWasForced = intent.getBooleanExtra(UserSession.EXTRA_FORCE_LOGOUT_NOTIFY_USER, true);
            performForcedLogOut();
        }
    };

    private TextView mModuleTitleTextView;

    /**
     * Root container that reports every user touch; onCreate hooks it to resetInactivityTimer so
     * any interaction restarts the idle countdown.
     */
    private UserInterceptFrameLayout mRootView;
    private View mHeaderShadowView;
    /**
     * Several header views, such as this button, the drawer button, the back button and the goal
     * and SMS containers, are null-checked before use because a layout may not contain them.
     */
    private Button mInfoButton;
    private TextView mCurrentTimeTexView;
    private Button mLocationSwitchButton;

    private TextView mCurrentUserNameTextView;
    private TextView mCurrentUserEmailTextView;

    private View mGoalContainer;
    private View mSmsStoreNumberContainer;
    private TextView mGoalTextView;
    private TextView mSmsStoreNumberTextView;
    private ProgressBar mGoalProgressBar;
    private ProgressBar mHorizontalSyncProgress;

    private ScannerSearchView mSearchView;

    private ViewGroup mHeaderView;

    private DrawerLayout mDrawerLayout;
    private View mDrawerView;
    private Button mNavigationDrawerButton;
    private Button mBackButton;

    private ViewGroup mModuleActionsLayout;

    /**
     * Whether the autosync runnable is scheduled; setIsAutosyncActive compares against it to post
     * or remove the runnable once.
     */
    private boolean mIsAutosyncActive = false;
    /**
     * False while the payment dialog is open; startSyncInBackground checks it before starting any
     * sync.
     */
    private boolean mIsSyncAllowed = true;
    /**
     * Counts autosync ticks from 1; register configurations run a full sync on every fourth tick
     * and a short one otherwise.
     */
    private int mAutosyncCount = 1;
    Handler mAutosyncHandler = new Handler();
    /**
     * Each tick picks a scenario, starts it unless a sync is already running, and re-posts itself
     * with the current interval. Register configurations: counts 1, 2 and 3 run short syncs, 4 a
     * full one, 5 to 7 short, 8 full. Other configurations always run full syncs. The count grows
     * even when the tick is skipped.
     */
    Runnable mAutosyncTimerRunnable = new Runnable() {
        @Override
        public void run() {

            ICSyncScenario.ScenarioType scenarioType;
            boolean shortSync = Settings.isRegisterAppConfig() && (mAutosyncCount % 4) != 0;
            if (shortSync) {
                scenarioType = ICSyncScenario.ScenarioType.ShortSync;
            } else {
                scenarioType = ICSyncScenario.ScenarioType.FullSync;
            }

            if (SyncManager.getInstance().getState() != SyncManager.State.IN_PROGRESS) {
                LogManager.log("Autosync (%s)...", scenarioType);
                startSyncInBackground(scenarioType);
            } else {
                LogManager.log("Autosync (%s) is skipped (already in progress)", scenarioType);
            }

            // The next delay is read from the company each tick, so a changed frequency takes
            // effect from the next tick.
            mAutosyncHandler.postDelayed(this, getSyncInterval());
            mAutosyncCount++;
        }
    };

    /**
     * In ERROR a tap shows the last sync error; in DEFAULT it starts a full sync; during a sync,
     * register configurations open the sync dialog and others ask to stop.
     */
    private final View.OnClickListener mOnSyncIndicatorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSyncIndicator.getState() == SyncIndicator.State.ERROR) {
                mSyncIndicator.showLastSyncError();
            }

            if (mSyncIndicator.getState() == SyncIndicator.State.DEFAULT) {
                startSyncInBackground(ICSyncScenario.ScenarioType.FullSync);
            }

            if (mSyncIndicator.getState() == SyncIndicator.State.SYNCING) {
                onSyncIndicatorClickDuringSync();
            }
        }
    };

    /**
     * True once the current company's products have synced; the integration manager's readiness
     * requires it.
     */
    private boolean mIsCurrentCompanyProductSyncFinished = false;
    /**
     * Static, so it stays true across recreation of this activity in the same process; a later
     * onCreate then resets the modules and skips the first-time module activation, subsystem setup
     * and full sync.
     */
    private static boolean sIsInitialized = false;

    /**
     * Static, so the current module outlives a recreated activity; the display-config start-up and
     * session restore set it to null on purpose.
     */
    private static Module sCurrentModule;
    /**
     * Presentation shown on an external display, kept so it can be replaced or dismissed.
     */
    private PresentationFragment mPresentationFragment;

    /**
     * Set by the force-logout receiver and read and reset when the session closes.
     */
    private boolean mLogoutWasForced = false;

    /**
     * Action views and back listeners kept per module type, so activateModule can show them again
     * when the user comes back to a module.
     */
    private Map<Module.Type, List<View>> mModuleActionsMap = new LinkedHashMap<>();
    private Map<Module.Type, View.OnClickListener> mModuleBackActionsMap = new LinkedHashMap<>();

    //hold a list of visible alert dialogs with alertMessageKey
    //after the dialog was dismissed, we are removing alertMessageKey from this list
    private WeakHashMap<String, AlertDialog> mVisibleAlertsMap = new WeakHashMap<>();

    /**
     * Fires after the idle period. It signs out unless a payment dialog is open or self-ordering
     * is active; in that case it restarts the countdown, so the check repeats after another full
     * period.
     */
    private Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isSelfOrderingActive = Settings.getBool(Settings.SELF_ORDERING_ACTIVE);
            boolean isPaymentDialogOn = getPaymentDialog() != null;
            if (!isPaymentDialogOn && !isSelfOrderingActive) {
                onSignOut();
            } else {
                LogManager.log(String.format("Ignoring idle sign out, reason: payment dialog is still on screen [%s] or Self-Ordering mode is enabled [%s]",
                        isPaymentDialogOn, isSelfOrderingActive));
                resetInactivityTimer();
            }
        }
    };

    public boolean isScreenLocked() {
        return Settings.getBool(IS_SCREEN_LOCKED);
    }

    /**
     * A no-op when the state does not change; a real change also recomputes integration readiness,
     * which requires an unlocked screen.
     */
    public void setScreenLocked(boolean isLocked) {
        if (isScreenLocked() == isLocked) {
            return;
        }

        Settings.putBool(IS_SCREEN_LOCKED, isLocked);
        updateEZLinksInegrationManagerState();
    }

    boolean isLocationSwitchInProgress() {
        return Settings.getBool(IS_LOCATION_SWITCH_IN_PROGRESS);
    }

    /**
     * Writes the persisted flag only when the value changes.
     */
    void setIsLocationSwitchInProgress(boolean isLocationSwitchInProgress) {
        if (isLocationSwitchInProgress() == isLocationSwitchInProgress) {
            return;
        }

        Settings.putBool(IS_LOCATION_SWITCH_IN_PROGRESS, isLocationSwitchInProgress);
    }

    public Module getCurrentModule() {
        return sCurrentModule;
    }

    /**
     * Accepts null, as a company switch does. The module list selection is then updated and the
     * header redrawn, though invalidateView does nothing while no module is current. Setting the
     * same module again never calls onActivated, because both fullscreen checks give the same
     * answer.
     */
    public void setCurrentModule(Module module) {
        LogManager.log(("Current module is set to %s"), module);
        boolean prevFullscreen = sCurrentModule instanceof FullscreenDialogModule;
        boolean currFullscreen = module instanceof FullscreenDialogModule;
        // onActivated is called only when leaving a fullscreen dialog module for a regular one
        boolean activateModule = prevFullscreen && !currFullscreen;

        sCurrentModule = module;
        Module activeModule = sCurrentModule;
        if (activeModule != null && activateModule) {
            activeModule.onActivated();
        }

        mModuleListFragment.checkItemForModule(module);
        invalidateView();
    }

    /**
     * Remembers the views for the module type so activateModule can restore them later, and shows
     * them at once; a null list hides the actions area.
     */
    public void setModuleActionsViews(Module.Type moduleType, List<View> views) {
        mModuleActionsMap.put(moduleType, views);
        showModuleActionViews(views);
    }

    /**
     * Clears the actions area before adding, so views are replaced rather than added twice. Each
     * view is added first and then given wrap-content width and match-parent height inside the
     * horizontal layout.
     */
    private void showModuleActionViews(List<View> views) {
        mModuleActionsLayout.removeAllViews();
        if (views == null) {
            mModuleActionsLayout.setVisibility(View.GONE);
            return;
        }

        mModuleActionsLayout.setVisibility(View.VISIBLE);
        for (View view : views) {
            mModuleActionsLayout.addView(view);
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Remembers the back listener for the module type and applies it now; passing null removes the
     * back button for that module.
     */
    public void setUpBackButton(Module.Type moduleType, View.OnClickListener clickListener) {
        mModuleBackActionsMap.put(moduleType, clickListener);
        showBackAction(clickListener);
    }

    /**
     * A non-null listener shows the back button and hides the module actions and the drawer
     * button; null does the opposite and clears the listener. Layouts without a back button skip
     * this.
     */
    private void showBackAction(View.OnClickListener clickListener) {
        if (mBackButton == null) {
            return;
        }
        boolean shouldShowBackButton = clickListener != null;
        mBackButton.setVisibility(shouldShowBackButton ? View.VISIBLE : View.GONE);
        mBackButton.setOnClickListener(clickListener);
        mModuleActionsLayout.setVisibility(shouldShowBackButton ? View.GONE : View.VISIBLE);

        if (mNavigationDrawerButton != null) {
            mNavigationDrawerButton.setVisibility(shouldShowBackButton ? View.GONE : View.VISIBLE);
        }
    }

    private View.OnClickListener mInfoButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showInfoPopUp(v);
        }
    };

    /**
     * Stops the running sync, waits 200 ms on the main thread, uploads pending data, and then
     * opens the login dialog at the company list. Picking a company marks the switch as in
     * progress, cancelling clears the mark, and a successful login goes through onLogin, which
     * clears it too.
     */
    private View.OnClickListener mLocationSwitchButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SyncManager.getInstance().stopSyncAndRunAction(new Runnable() {
                @Override
                public void run() {
                    (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            uploadAllData(new Runnable() {
                                @Override
                                public void run() {
                                    LoginDialogFragment dialogFragment = new LoginDialogFragment();
                                    dialogFragment.setLoginFragmentInitialState(LoginFragment.State.COMPANY_LIST);
                                    dialogFragment.setListener(new LoginDialogFragment.EventListener() {
                                        @Override
                                        public void onCompanySelected(LoginDialogFragment dialogFragment) {
                                            setIsLocationSwitchInProgress(true);
                                        }

                                        @Override
                                        public void onLoginSuccess(LoginDialogFragment dialogFragment) {
                                            RootActivity.this.onLogin();
                                        }

                                        @Override
                                        public void onCompanyListCancel(LoginDialogFragment dialogFragment) {
                                            setIsLocationSwitchInProgress(false);
                                            dialogFragment.dismiss();
                                        }
                                    });
                                    showLoginDialog(dialogFragment);
                                }
                            });
                        }
                    }, 200);
                }
            });
        }
    };

    private ProgressDialog mUpdateProgressDialog;

    /**
     * Builds the update progress dialog on first use and reuses it for every updater callback:
     * horizontal, not cancelable, range 0 to 100, with no number text beside the bar.
     */
    private ProgressDialog getUpdateProgressDialog() {
        if (mUpdateProgressDialog == null) {
            mUpdateProgressDialog = new ProgressDialog(this);
            mUpdateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mUpdateProgressDialog.setCancelable(false);
            mUpdateProgressDialog.setProgressNumberFormat(null);
            mUpdateProgressDialog.setMax(100);
            mUpdateProgressDialog.setIndeterminate(false);
        }

        return mUpdateProgressDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets lock to landscape and other devices to portrait, either way following the sensor
        // within that orientation.
        setRequestedOrientation(ICDevice.isTablet() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The web service, PIN dialog, device, sync and local sync singletons are set up before
        // the layout and before the receivers, which use them.
        Webservice.setup();
        PincodeDialog.setup(this);
        DeviceManager.setup(this);
        SyncManager.setup();
        LocalSyncManager.setup();

        // Update state is reset on each creation so no update status is carried over from a
        // previous instance.
        UpdateHelper.resetUpdateStatus();

        // A second creation in the same process is treated as recreation: modules are reset so
        // none keep fragments from the destroyed instance, the event is recorded, and outside
        // production a toast says so.
        if (sIsInitialized) {
            LogManager.log("%s recreated, initialized: %s, saved activity state: %s.", this, sIsInitialized, savedInstanceState != null ? savedInstanceState.toString() : null);
            DeviceManager.recordAnalyticsEvent("root_activity_recreated", String.format("Initialized: %s", sIsInitialized));
            Module.resetAll();
            if (!Settings.isProduction()) {
                ICAlertDialog.toastMessage(("RootActivity recreated!"));
            }
        }

        LogManager.lineSeparator();
        LogManager.log("%s is created of app %s (%s) on device %s (%s, %s)", this, Settings.appConfigName(), LocalizationManager.getAppVersion(), ICDevice.getDebugName(), ICDevice.getMacAddress(), ICDevice.getIpAddress());
        LogManager.lineSeparator();

        // The layout must be set before the view lookups below; missing ids come back as null.
        setContentView(R.layout.activity_module_list);

        mModuleListFragment = (ModuleListFragment) getFragmentManager().findFragmentById(R.id.module_list);
        mHeaderView = (ViewGroup) findViewById(R.id.header);
        mHeaderShadowView = findViewById(R.id.headerShadow);
        mSyncIndicator = (SyncIndicator) findViewById(R.id.syncIndicator);
        mHorizontalSyncProgress = (ProgressBar) findViewById(R.id.horizontal_sync_progress);
        mInfoButton = (Button) findViewById(R.id.info_button);
        mModuleTitleTextView = (TextView) findViewById(R.id.textModuleTitleTextView);
        mCurrentTimeTexView = (TextView) findViewById(R.id.currentTimeTexView);
        mLocationSwitchButton = (Button) findViewById(R.id.locationSwitchButton);
        mCurrentUserNameTextView = (TextView) findViewById(R.id.currentUserNameTextView);
        mCurrentUserEmailTextView = (TextView) findViewById(R.id.currentUserEmailTextView);
        mGoalContainer = findViewById(R.id.goalContainer);
        mSmsStoreNumberContainer = findViewById(R.id.smsStoreNumberContainer);
        mGoalTextView = (TextView) findViewById(R.id.goalProgressTextView);
        mSmsStoreNumberTextView = (TextView) findViewById(R.id.smsStoreNumberTextView);
        mGoalProgressBar = (ProgressBar) findViewById(R.id.goalProgressBar);
        mSearchView = (ScannerSearchView) findViewById(R.id.searchView);
        mModuleActionsLayout = (ViewGroup) findViewById(R.id.moduleRootActionsLayout);
        mRootView = (UserInterceptFrameLayout) findViewById(R.id.main_container);
        mNavigationDrawerButton = (Button) findViewById(R.id.navigation_drawer_button);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerView = findViewById(R.id.drawer_view);
        mBackButton = (Button) findViewById(R.id.back_button);

        // Every touch on the root container restarts the idle sign-out countdown.
        mRootView.setUserActionListener(new UserInterceptFrameLayout.UserActionListener() {
            @Override
            public void onUserAction() {
                resetInactivityTimer();
            }
        });

        mSyncIndicator.setProgress(0);
        mSyncIndicator.setOnClickListener(mOnSyncIndicatorClickListener);
        setHorizontalSyncProgress(0);

        if (mInfoButton != null) {
            mInfoButton.setOnClickListener(mInfoButtonListener);
        }

        if (mLocationSwitchButton != null) {
            mLocationSwitchButton.setOnClickListener(mLocationSwitchButtonListener);
        }

        if (mNavigationDrawerButton != null) {
            mNavigationDrawerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDrawerLayout.isDrawerOpen(mDrawerView)) {
                        mDrawerLayout.closeDrawer(mDrawerView);
                    } else {
                        mDrawerLayout.openDrawer(mDrawerView);
                    }
                }
            });
        }

        // The listener and the receivers are set up before the start-up branch, so events raised
        // while it runs reach this activity.
        mModuleListFragment.setListener(this);
        setObservingBroadcasts(true);

        // Display configurations connect to database 0, clear the module and open their initial
        // module straight away, with no login; they return before sIsInitialized is set.
        if (Settings.isDisplayAppConfig()) {
            DBManager.connectToCompanyDB(0);
            sCurrentModule = null;
            activateInitialModule();
            return;
        } else if (UserSession.getInstance().restore()) {
            if (isLocationSwitchInProgress()) {
                performForcedLogOut();
                return;
            } else {
                DBOrder.finalizeCompletedOrdersIfNeeded();

                if (!sIsInitialized) {
                    activateInitialModule();
                    initializeSubSystems();
                    startSyncInBackground(ICSyncScenario.ScenarioType.FullSync);
                }

                if (isScreenLocked()) {
                    showPinCodeScreen();
                }
            }
        } else {
            // With no session to restore, the activity connects to database 0 and asks for a
            // login.
            DBManager.connectToCompanyDB(0);
            showLoginDialog();
        }

        sIsInitialized = true;
    }

    /**
     * Layouts without the horizontal sync bar skip the update.
     */
    private void setHorizontalSyncProgress(int progress) {
        if (mHorizontalSyncProgress == null) {
            return;
        }

        mHorizontalSyncProgress.setProgress(progress);
    }

    /**
     * Applies only to register configurations whose company has idle timeout on. Removing before
     * posting means each call restarts the countdown, which then runs 600000 ms, ten minutes, from
     * the latest interaction.
     */
    private void resetInactivityTimer() {
        if (Settings.isRegisterAppConfig() && DBCompany.idleTimeout()) {
            mHandler.removeCallbacks(mTimeOutRunnable);
            mHandler.postDelayed(mTimeOutRunnable, 600000);
        }
    }

    @Override
    public void showPreso(Display display) {
        // An existing presentation is dismissed before a new one is made, so one display gets at
        // most one presentation from this activity.
        if (mPresentationFragment != null) {
            mPresentationFragment.dismiss();
        }

        mPresentationFragment = new CustomerDisplayPresentation();
        mPresentationFragment.setDisplay(this, display);
        // The customer display model is given the presentation's context so it can draw on the
        // external display; clearPreso sets it back to null.
        DBCustomerDisplay.setPresentationContext(mPresentationFragment.getContext());
        mPresentationFragment.show(getFragmentManager(), "CUSTOMER DISPLAY");

        DeviceManager.checkOverlaysPermission(true);
    }

    @Override
    public void clearPreso(boolean initiatedByUser) {
        // dismissAllowingStateLoss lets the presentation close even after state has been saved.
        if (mPresentationFragment != null && getFragmentManager() != null) {
            mPresentationFragment.dismissAllowingStateLoss();
        }

        mPresentationFragment = null;
        DBCustomerDisplay.setPresentationContext(null);
    }

    /**
     * First-run setup after a login or the first restored start: devices are started, the one-time
     * database service notice may be shown, and the local sync network is restored if it was
     * active.
     */
    private void initializeSubSystems() {
        DeviceManager.initializeDevices();
        showDbServiceAlertIfNeeded();
        restoreLocalSyncNetworkIfNeeded();
    }

    /**
     * Activate module for specified module type.
     *
     * @param moduleType Module type to activate
     * @param userInfo   User info to send to activated module
     * @return <code>Module</code> object for activated module type OR <code>null</code> on error
     */
    @Nullable
    private Module activateModuleType(Module.Type moduleType, Map<String, Object> userInfo) {
        // The module is returned even when activateModule exits early because the detail container
        // is missing or the activity is finishing, so callers also check isAvailable and the
        // current module.
        if (moduleType == null) {
            return null;
        }

        Module module = Module.getModuleByType(moduleType);
        if (module == null) {
            return null;
        }

        activateModule(module, userInfo);

        return module;
    }

    private void showInfoPopUp(View v) {
        InfoPopUpWindow popUpWindow = new InfoPopUpWindow(this);
        popUpWindow.setListener(this);
        popUpWindow.showAsDropDown(v);
    }

    /**
     * Refreshes the module list, then picks the preferred module. The default is REGISTER;
     * restaurant companies use their own default; app configurations override that in order, later
     * checks winning; active self-ordering wins over all. Example: a restaurant company on the
     * kitchen display configuration gets KITCHEN_DISPLAY unless self-ordering is active. The
     * choice is then adjusted for the company.
     */
    private void activateInitialModule() {
        mModuleListFragment.invalidateModuleList();

        Module.Type initialModuleType = Module.Type.REGISTER;
        DBCompany company = DBCompany.currentCompany();
        DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();

        if (company != null && businessType.isRestaurant()) {
            initialModuleType = company.getDefaultModuleType();
        }

        if (Settings.isAppConfig(Settings.APP_CONFIG_WALKIN_DISPLAY)) {
            initialModuleType = Module.Type.WALK_IN;
        }

        if (Settings.isAppConfig(Settings.APP_CONFIG_SELFCHECKOUT)) {
            initialModuleType = Module.Type.SELF_CHECKOUT;
        }

        if (Settings.isCustomerDisplayAppConfig()) {
            initialModuleType = Module.Type.CUSTOMER_DISPLAY;
        }

        if (Settings.isAppConfig(Settings.APP_CONFIG_KITCHEN_DISPLAY)) {
            initialModuleType = Module.Type.KITCHEN_DISPLAY;
        }

        //if Self-Ordering mode is active, switch app to Self-Ordering mode
        if (Settings.getBool(Settings.SELF_ORDERING_ACTIVE)) {
            initialModuleType = Module.Type.SELF_ORDERING;
        }

        initialModuleType = Module.getTypeForCompany(initialModuleType);

        Module initialModule = activateModuleType(initialModuleType, null);
        Module currentModule = getCurrentModule();

        // fall back to the first module in the list
        if (initialModule == null || !initialModule.isAvailable() ||
                currentModule == null || !currentModule.isAvailable()) {
            // When the preferred module is missing or unavailable, the first module in the list is
            // activated. Phones use index 1 when the list has more than one module, otherwise 0,
            // while tablets use index 0.
            List<Module> currentModules = mModuleListFragment.getModulesInList();
            // Example of the fallback: a phone with three listed modules opens index 1, a phone
            // with one opens index 0, and a tablet opens index 0. An empty list leaves nothing
            // activated.
            if (currentModules.size() > 0) {
                int fistModuleIndex = (ICDevice.isTablet() || currentModules.size() < 2) ? 0 : 1;
                activateModule(currentModules.get(fistModuleIndex), null);
            }
        }
    }

    @Override
    protected void onResume() {
        // Each resume refreshes the header user, resets the indicator and registers the receivers.
        // Display configurations stop there. Others tie autosync to login, ask for a login if
        // needed, restart the idle countdown, restore local sync and clear the stored relaunch
        // attempts.
        super.onResume();

        LogManager.log(("%s is resumed: %s"), this, Settings.appConfigName());
        LogManager.lineSeparator();
        LogManager.log("Most recent configuration: %s", getLastConfig().toString());

        invalidateCurrentUserData();

        mSyncIndicator.setState(SyncIndicator.State.DEFAULT);

        setObservingBroadcasts(true);
        if (Settings.isDisplayAppConfig()) {
            return;
        }

        boolean isUserLoggedIn = UserSession.getInstance().isOpened();
        setIsAutosyncActive(isUserLoggedIn);
        if (!isUserLoggedIn) {
            showLoginDialog();
        }

        resetInactivityTimer();
        restoreLocalSyncNetworkIfNeeded();
        Settings.removeKey(Settings.APP_RELAUNCH_ATTEMPTS);
    }

    @Override
    protected void onPause() {
        // The keyboard is hidden before leaving; then autosync, the receivers and the idle
        // sign-out are all switched off, so none of them run while paused.
        Module currentModule = getCurrentModule();
        if (currentModule != null && currentModule.getModulePageFragment() != null) {
            currentModule.getModulePageFragment().hideKeyboard();
        }

        setIsAutosyncActive(false);
        LogManager.log(("%s is paused: %s"), this, Settings.appConfigName());
        LogManager.lineSeparator();

        setObservingBroadcasts(false);
        mHandler.removeCallbacks(mTimeOutRunnable);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogManager.log(("%s is started: %s"), this, Settings.appConfigName());
        LogManager.lineSeparator();

        // The display servers and register tasks are started on every start, not only on create.
        startDisplayServers();
        DeviceManager.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogManager.log(("%s is re-started: %s"), this, Settings.appConfigName());
    }

    @Override
    protected void onStop() {
        LogManager.log(("%s is stopped: %s"), this, Settings.appConfigName());
        LogManager.lineSeparator();

        DeviceManager.onStop(this);
        super.onStop();
    }

    /**
     * From API 21 the task is finished and also removed from the recent apps list; older versions
     * fall back to finishAffinity.
     */
    @Override
    public void finishAffinity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            super.finishAffinity();
        }
    }

    /**
     * In production, back only moves the app to the background, and only while the window has
     * focus, so a back press that reaches here while another window holds focus does nothing.
     * Other builds show a debug menu instead.
     */
    @Override
    public void onBackPressed() {
        final Runnable backPressRunnable = new Runnable() {
            @Override
            public void run() {
                //make app stay in background
                moveTaskToBack(true);
                BroadcastManager.sendBroadcast(new Intent(BACK_BUTTON_DID_PRESS));
            }
        };

        if (Settings.isProduction()) {
            if (hasWindowFocus()) {
                backPressRunnable.run();
            }
            return;
        }

        // The item order is fixed because the click handler switches on the index: 0 back, 1
        // recreate, 2 recreate after 5 seconds, 3 to 5 toggle the CD, KDS and LS servers. Display
        // configurations list only the first three.
        String[] items;
        if (Settings.isDisplayAppConfig()) {
            items = new String[]{
                    "Go back",
                    "Re-create activity",
                    "Re-create activity with 5s delay",
            };
        } else {
            items = new String[]{
                    "Go back",
                    "Re-create activity",
                    "Re-create activity with 5s delay",
                    (CustomerDisplayServer.getInstance().isRunning() ? "Stop" : "Start") + " CD server",
                    (KitchenDisplayServer.getInstance().isRunning() ? "Stop" : "Start") + " KDS server",
                    (LocalSyncServer.getInstance().isRunning() ? "Stop" : "Start") + " LS server",
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(("Debug options:"));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    backPressRunnable.run();
                } else if (which == 1) {
                    recreate();
                } else if (which == 2) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RootActivity.this.recreate();
                        }
                    }, 5000);
                } else if (which == 3) {
                    if (CustomerDisplayServer.getInstance().isRunning()) {
                        CustomerDisplayServer.getInstance().stop();
                    } else {
                        CustomerDisplayServer.getInstance().start();
                    }
                } else if (which == 4) {
                    if (KitchenDisplayServer.getInstance().isRunning()) {
                        KitchenDisplayServer.getInstance().stop();
                    } else {
                        KitchenDisplayServer.getInstance().start();
                    }
                } else if (which == 5) {
                    if (LocalSyncServer.getInstance().isRunning()) {
                        LocalSyncServer.getInstance().stop();
                    } else {
                        LocalSyncServer.getInstance().start();
                    }
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onLowMemory() {
        // Low memory is logged with device details and recorded as an exception and an analytics
        // event before the platform handles it.
        DBDeviceInfo.logDeviceInfo();
        DeviceManager.recordException("Low Memory");
        DeviceManager.recordAnalyticsEvent("root_activity_low_memory");
        super.onLowMemory();
    }

    /**
     * Baseline for configuration diffs; a copy of the current resources configuration is taken on
     * first use and replaced after each change.
     */
    private Configuration mLastConfig;
    private Configuration getLastConfig() {
        if (mLastConfig == null) {
            mLastConfig = new Configuration(getResources().getConfiguration());
        }

        return mLastConfig;
    }

    /**
     * Diffs the new configuration against the last one, turns the bitmask into labels, and records
     * analytics. Example: orientation plus screen size bits give "ORIENTATION|SCREEN_SIZE (diff)";
     * labels shared by two bits appear once after distinct, and an empty list gives "UNKNOWN".
     * Keyboard changes also log the connected keyboards; other changes record an extra no-keyboard
     * event.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LogManager.log("%s configuration changed: %s", this, newConfig.toString());

        int diff = newConfig.diff(getLastConfig());
        List<String> deltaDetails = new ArrayList<>();
        appendConfigChangeDescription(deltaDetails, diff, ActivityInfo.CONFIG_ORIENTATION, "ORIENTATION");
        appendConfigChangeDescription(deltaDetails, diff, ActivityInfo.CONFIG_NAVIGATION, "NAVIGATION");
        appendConfigChangeDescription(deltaDetails, diff, ActivityInfo.CONFIG_SCREEN_SIZE, "SCREEN_SIZE");
        appendConfigChangeDescription(deltaDetails, diff, ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE, "SCREEN_SIZE");
        appendConfigChangeDescription(deltaDetails, diff, ActivityInfo.CONFIG_SCREEN_LAYOUT, "SCREEN_LAYOUT");
        appendConfigChangeDescription(deltaDetails, diff, ActivityInfo.CONFIG_LAYOUT_DIRECTION, "SCREEN_LAYOUT");
        appendConfigChangeDescription(deltaDetails, diff, ActivityInfo.CONFIG_MCC, "MCC/MNC");
        appendConfigChangeDescription(deltaDetails, diff, ActivityInfo.CONFIG_MNC, "MCC/MNC");
        appendConfigChangeDescription(deltaDetails, diff, ActivityInfo.CONFIG_TOUCHSCREEN, "TOUCHSCREEN");
        appendConfigChangeDescription(deltaDetails, diff, ActivityInfo.CONFIG_KEYBOARD, "KEYBOARD");
        appendConfigChangeDescription(deltaDetails, diff, ActivityInfo.CONFIG_LOCALE, "LOCALE");

        String deltaString = ListHelper.join(ListHelper.distinct(deltaDetails), "|");
        String deltaSummary = String.format("%s (%s)", TextUtils.isEmpty(deltaString) ? "UNKNOWN" : deltaString, diff);

        LogManager.log("Config change delta: %s", deltaSummary);

        if ((diff & ActivityInfo.CONFIG_KEYBOARD) != 0) {
            ICDevice.logConnectedKeyboards();
        } else {
            DeviceManager.recordException("Root Activity Configuration Changed (No Keyboard Involved)");
            DeviceManager.recordAnalyticsEvent("root_activity_config_changed_no_keyboard", deltaSummary);
        }

        DeviceManager.recordException("Root Activity Configuration Changed");
        DeviceManager.recordAnalyticsEvent("root_activity_config_changed", deltaSummary);
        mLastConfig = new Configuration(newConfig);
    }

    /**
     * Adds the label only when the diff has any bit of the mask set.
     */
    private void appendConfigChangeDescription(List<String> list, int diff, int diffMask, String description) {
        if ((diff & diffMask) != 0) {
            list.add(description);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.log(("%s result is received"), this);
        // Activity results are forwarded to the device manager, which handles the requests that
        // devices start.
        DeviceManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        LogManager.log(("%s is being destroyed"), this);

        // Receivers are removed and dialogs, devices and modules released before the platform
        // tears the activity down.
        setObservingBroadcasts(false);
        ICProgressDialog.onDestroy(this);
        DeviceManager.onDestroy(this);
        Module.resetAll();

        super.onDestroy();
    }

    @Override
    public String toString() {
        return LogManager.getSimpleDescription(this);
    }

    /**
     * Database maintenance as a critical operation: cleanup runs in an AsyncTask, and 3 seconds
     * after it ends the dialog closes and either a reboot or a restart is requested. Execute also
     * takes null, which runs the cleanup with no dialog.
     */
    private static class DatabaseServiceOperation extends CriticalOperationDialog.CriticalOperation {
        /**
         * Non-null from the first execute onward; execute uses it to refuse a second start.
         */
        private AsyncTask<Void, Void, Exception> mDbServiceTask;
        private final boolean mIsOnDemand;

        private DatabaseServiceOperation(boolean onDemand) {
            mIsOnDemand = onDemand;
        }

        @Override
        public void stop() {
            super.stop();

            // cancel(false) does not interrupt the worker; the task stops at its isCancelled
            // checks instead.
            if (mDbServiceTask != null) {
                mDbServiceTask.cancel(false);
            }
        }

        @Override
        public boolean execute(CriticalOperationDialog dialog) {
            // Returns false while a cleanup has already been started, so a second execute starts
            // nothing.
            if (mDbServiceTask != null) {
                // still in progress
                return false;
            }

            if (dialog != null) {
                dialog.setStatusText(LocalizationManager.getString(R.string.database_service_in_progress));
            }

            // The callbacks are invoked on the main thread, because finishTask and the progress
            // forwarding post to the main looper.
            mDbServiceTask = new DatabaseServiceTask(new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    finishService();
                }

                @Override
                public void onProgress(Object progressData) {
                    Integer progress = (Integer) progressData;
                    CriticalOperationDialog dialog = getCriticalOperationDialog();
                    if (dialog != null && progress != null) {
                        dialog.setProgressValue(Math.round(progress));
                    }
                }

                @Override
                public void onError(Exception e) {
                    finishService();
                }

                // Both success and error end here, so the app is always restarted or rebooted
                // after a maintenance run. After 3 seconds the dialog closes; on-demand runs, or
                // night runs on a device that needs a reboot, request a reboot, and all others a
                // restart.
                void finishService() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeDialog();

                            if (mIsOnDemand || (DBManager.isServiceAtNight() && ICDevice.isRebootNeeded())) {
                                BroadcastManager.sendBroadcast(new Intent(Settings.APP_REBOOT_REQUEST));
                            } else {
                                BroadcastManager.sendBroadcast(new Intent(Settings.APP_RESTART_REQUEST));
                            }
                        }
                    }, 3000);
                }
            });
            mDbServiceTask.execute();

            return true;
        }

        private static class DatabaseServiceTask extends AsyncTask<Void, Void, Exception> {
            private final Callback<Void> mCallback;

            private DatabaseServiceTask(Callback<Void> callback) {
                mCallback = callback;
            }

            /**
             * Returns null in every case; results go through finishTask rather than onPostExecute,
             * and an exception thrown by the cleanup call is also reported through finishTask.
             */
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    performDatabaseCleanup();
                } catch (Exception e) {
                    finishTask(e);
                }

                return null;
            }

            /**
             * Returns at once when already cancelled; otherwise the cleanup callback reports
             * success, progress or a wrapped error.
             */
            private void performDatabaseCleanup() {
                if (isCancelled()) return;

                DBManager.cleanUpOldData(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        finishTask(null);
                    }

                    @Override
                    public void onProgress(final Object progressData) {
                        // Progress is forwarded to the main thread; outside production each
                        // progress step also sleeps one second on the reporting thread, which
                        // slows the run so the steps can be seen.
                        if (isCancelled()) return;

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onProgress(progressData);
                            }
                        });

                        if (!Settings.isProduction()) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        ICException error = new ICException("Database service failed", e);
                        LogManager.log(error.getMessage());
                        finishTask(error);
                    }
                });
            }

            /**
             * Skipped after cancellation, so a stopped operation gets neither a success nor an
             * error callback; otherwise the result is posted to the main thread.
             */
            private void finishTask(final Exception error) {
                if (isCancelled()) return;

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            mCallback.onSuccess(null);
                        } else {
                            mCallback.onError(error);
                        }
                    }
                });
            }
        }
    }

    /**
     * Does nothing for a finishing or destroyed activity. In the background it runs without a
     * dialog. In the foreground an earlier maintenance dialog is dismissed first, so only one is
     * shown under the tag.
     */
    private void performDatabaseMaintenance(boolean onDemand) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (!DeviceManager.isInForeground(this)) {
            new DatabaseServiceOperation(onDemand).execute(null);
            return;
        }

        CriticalOperationDialog existingDialog =
                (CriticalOperationDialog) getFragmentManager().findFragmentByTag(DB_SERVICE_DIALOG_TAG);
        if (existingDialog != null) {
            existingDialog.dismissAllowingStateLoss();
        }

        LogManager.log("Performing a Db service...");
        new CriticalOperationDialog().showAndExecute(getFragmentManager(),
                DB_SERVICE_DIALOG_TAG, new DatabaseServiceOperation(onDemand));
    }

    private void finishSync() {
        // The reset waits one second after the stop, then returns the indicator to its idle state
        // and stamps the last successful sync time.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSyncIndicator.setState(SyncIndicator.State.DEFAULT);
                mSyncIndicator.setProgress(0);
                mSyncIndicator.setLastSuccessfulSyncTime(DateUtil.now());
                setHorizontalSyncProgress(0);
            }
        }, 1000);
    }

    /**
     * This method is called every time the user's company changes.
     * Sets up a proper API endpoint name for this company.
     */
    private void setupEndPoint() {
        DBCompany activeCompany = DBCompany.currentCompany();
        if (activeCompany == null) return;

        // set a company-specific endpoint if needed
        String endPointName = activeCompany.getChain() == DBCompany.Chain.PETPLANET ? "Pet Planet" : "franpos.com";

        // The endpoint name depends only on the company's chain; with no current company the
        // existing endpoint stays as it is.
        Webservice.getInstance().setEndPointName(endPointName);
    }

    /**
     * Check Register Device's time zone against company's Back Office time zone received from the backend
     */
    private void checkCompanyTimeZone(String timeZoneName) {
        // An empty name is logged and ignored. Otherwise the raw name is stored under
        // BACKOFFICE_TIMEZONE and resolved with java.util.TimeZone, which gives GMT for an ID it
        // does not know, and a warning is shown if it differs from the device's time zone.
        if (TextUtils.isEmpty(timeZoneName)) {
            LogManager.log("Company time zone parsing error: %s", timeZoneName);
            return;
        }

        TimeZone backOfficeTimezone = TimeZone.getTimeZone(timeZoneName);
        LogManager.log("Company time zone received: %s", backOfficeTimezone);
        Settings.putString(Settings.BACKOFFICE_TIMEZONE, timeZoneName);

        if (LocalizationManager.isTimeZoneChanged(backOfficeTimezone)) {
            showTimeZoneWarning(backOfficeTimezone);
        }
    }

    private void showTimeZoneWarning(TimeZone backOfficeTimezone) {
        // Only one time zone warning at a time; the key is removed when it is dismissed. When the
        // helper returns no dialog, nothing is tracked.
        if (mVisibleAlertsMap.containsKey(TIME_ZONE_WARNING_ALERT)) {
            return;
        }

        AlertDialog alertDialog = ICAlertDialog.showTimeZoneWarning(backOfficeTimezone, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mVisibleAlertsMap.remove(TIME_ZONE_WARNING_ALERT);
            }
        });

        if (alertDialog != null) {
            mVisibleAlertsMap.put(TIME_ZONE_WARNING_ALERT, alertDialog);
        }
    }

    /**
     * Create a "send to kitchen" reminder task for order if needed
     */
    private void createSendToKitchenInTimeTaskIfNeeded(DBOrder order, String updateAction) {
        // Restaurants only. All existing send-to-kitchen tasks for the order are deleted first, so
        // each change leaves at most one. A new one is made only for a preparable shipping type
        // with a processing start date, when the order is not deleted, its next status is
        // Preparing, and it has items to send. Example: a deleted order loses its tasks and gets
        // no new one.
        if (order != null && DBCompany.getCurrentBusinessType().isRestaurant()) {

            // Cancel all send-to-kitchen in time tasks for this order
            List<DBRegisterTask> tasks = DBRegisterTask.findForOrder(order.mobileId, DBRegisterTask.Type.SendToKitchen);
            for (DBRegisterTask t : tasks) {
                t.deleteWithRelations();
            }

            // Create a new send-to-kitchen in time task if needed
            Shipping.Type orderShippingType = order.getShippingOption();
            if (orderShippingType.isPreparable() && order.processingStartDate != null) {
                boolean orderWasDeleted = order.isDeleted || DBOrder.ORDER_DELETED.equals(updateAction);

                //check if the next shipping status is Preparing
                boolean isNextStatusPreparing = order.getShippingStatus()
                        .getNext(orderShippingType) == Shipping.Status.Preparing;

                if (!orderWasDeleted
                        && isNextStatusPreparing
                        && order.hasItemsNeededToBeSentToKitchen()) {
                    DBRegisterTask.createSendToKitchenTask(order.mobileId, order.processingStartDate);
                }
            }
        }
    }

    /**
     * The integration manager is ready only when the company has golf enabled, the screen is
     * unlocked and the company's product sync is done; each of those changes calls this again.
     */
    private void updateEZLinksInegrationManagerState() {
        DBCompany company = DBCompany.currentCompany();
        boolean isEnabled = company != null && company.isGolfEnabled();
        EZLinksSyncManager.setReady(isEnabled && !isScreenLocked() && mIsCurrentCompanyProductSyncFinished);
    }

    /**
     * From API 21 cookies are removed with the asynchronous call and no completion callback; older
     * versions use the synchronous method.
     */
    private void invalidateWebViewsCache() {
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }
    }

    /**
     * With no current user the header is left as it is. The goal is product plus service amount,
     * and the percent is today's sales over it, cut to an int, or 0 when the goal is 0. Example:
     * 150 + 50 = 200 and sales of 150 give 75. The container is hidden when there is no goal for
     * today.
     */
    private void invalidateCurrentUserData() {
        DBEmployee currentEmployee = DBEmployee.getCurrentUser();
        if (currentEmployee == null) {
            return;
        }

        LogManager.log("Current user: %s", currentEmployee.toString());

        if (mCurrentUserNameTextView != null && mCurrentUserEmailTextView != null) {
            mCurrentUserNameTextView.setText(currentEmployee.fullName);
            mCurrentUserEmailTextView.setText(currentEmployee.email);
        }

        if (mGoalContainer != null) {
            DBEmployeeGoal currentEmployeeGoal = currentEmployee.getSalesGoalForToday();
            if (currentEmployeeGoal != null) {
                double goalAmount = currentEmployeeGoal.productAmount + currentEmployeeGoal.serviceAmount;
                double goalProgress = currentEmployee.getGrossSalesTotalForToday();
                int progressPercent = 0;
                if (goalAmount > 0) {
                    progressPercent = (int) (goalProgress / goalAmount * 100);
                }

                mGoalTextView.setText(String.format("%s/%s",
                        Money.formatCurrency(goalProgress),
                        Money.formatCurrency(goalAmount)));
                // Values over 100, such as 150 for sales of 300 against 200, are clamped by
                // ProgressBar to its maximum.
                mGoalProgressBar.setProgress(progressPercent);
            }

            mGoalContainer.setVisibility(currentEmployeeGoal != null ? View.VISIBLE : View.GONE);
        }
    }

    public void setSearchVisibility(boolean visible) {
        mSearchView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            mSearchView.focusOnSearch();
        }
    }

    /**
     * Runs only when the persisted restore flag is set and local sync is enabled. If local sync is
     * no longer allowed it is switched off and the returned message is shown; otherwise the
     * network is restored.
     */
    private void restoreLocalSyncNetworkIfNeeded() {
        boolean needToRestoreNetwork = Settings.getBool(LocalSyncManager.NEED_TO_RESTORE_NETWORK_KEY) &
                LocalSyncManager.isLocalSyncEnabled();
        if (!needToRestoreNetwork) {
            return;
        }

        Pair<Boolean, Integer> allowedCheckResult = LocalSyncManager.isAllowed();

        boolean isAllowed = allowedCheckResult.first;
        int messageId = allowedCheckResult.second;
        if (!isAllowed) {
            LocalSyncManager.setLocalSyncEnabled(false);
            ICAlertDialog.toastError(messageId);
            return;
        }

        LocalSyncManager.getInstance().restoreNetwork();
    }

    /**
     * Autosync interval in milliseconds, taken from the company's sync frequency.
     */
    int getSyncInterval() {
        return DBCompany.syncFrequencyMilliseconds();
    }

    /**
     * Display configurations have no autosync. Turning it on needs a current company id other than
     * 0, and repeated calls with the same state do nothing. The first autosync runs one interval
     * after it is turned on, not at once.
     */
    public void setIsAutosyncActive(boolean isAutosyncActive) {
        if (Settings.isDisplayAppConfig()) {
            return;
        }

        if (isAutosyncActive && UserSession.getInstance().getCurrentCompanyId() == 0) {
            return;
        }

        if (isAutosyncActive == mIsAutosyncActive) {
            return;
        }

        mIsAutosyncActive = isAutosyncActive;

        if (isAutosyncActive) {
            mAutosyncHandler.postDelayed(mAutosyncTimerRunnable, getSyncInterval());
        } else {
            mAutosyncHandler.removeCallbacks(mAutosyncTimerRunnable);
        }
    }

    /**
     * Blocked while the payment dialog is open. A paused sync is resumed; if that fails, it is
     * stopped and a full sync is started instead, whatever type was asked for. Otherwise the
     * scenario is built asynchronously and handed to startSync.
     */
    private void startSyncInBackground(ICSyncScenario.ScenarioType scenarioType) {
        if (!mIsSyncAllowed) {
            LogManager.log("%s is skipped (not allowed)", scenarioType);
            return;
        }

        SyncManager syncManager = SyncManager.getInstance();
        if (syncManager.getState() == SyncManager.State.PAUSED) {
            if (!syncManager.resume()) {
                syncManager.stopSyncAndRunAction(new Runnable() {
                    @Override
                    public void run() {
                        startSyncInBackground(ICSyncScenario.ScenarioType.FullSync);
                    }
                });
            }

            return;
        }

        ICSyncScenario.createScenarioAsync(scenarioType, new Callback<SyncScenario>() {
            @Override
            public void onSuccess(SyncScenario scenario) {
                startSync(scenario);
            }
        });
    }

    /**
     * Non-null while an offline drawer close is running; closeDrawerIfNeeded checks it.
     */
    OfflineDrawerCloseFragment.OfflineCloseDrawerTask mCloseDrawerTask;

    /**
     * A request that arrives while a close is running returns without calling back, so that sync
     * request is not added. Outside self-ordering, with no open register, or before closing hours,
     * it calls back at once. After closing hours it finalizes orders and closes the drawer
     * offline, then calls back on success and on error alike.
     */
    private void closeDrawerIfNeeded(final Callback<Void> callback) {
        if (mCloseDrawerTask != null) {
            return;
        }

        if (!Settings.getBool(Settings.SELF_ORDERING_ACTIVE)) {
            callback.onSuccess(null);
            return;
        }

        DBCashRegister cashRegister = DBCashRegister.getActiveCashRegister();
        if (cashRegister == null || cashRegister.closeDateTime != null) {
            callback.onSuccess(null);
            return;
        }

        if (DBCompanyHour.isAfterClose(DateUtil.now())) {
            DBOrder.finalizeCompletedOrdersIfNeeded();

            mCloseDrawerTask = new OfflineDrawerCloseFragment.OfflineCloseDrawerTask(new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    mCloseDrawerTask = null;
                    callback.onSuccess(null);
                }

                @Override
                public void onError(Exception e) {
                    mCloseDrawerTask = null;
                    callback.onSuccess(null);
                }
            }, false);

            mCloseDrawerTask.execute();

            return;
        }

        callback.onSuccess(null);
    }

    /**
     * A null scenario is logged and dropped. The new scenario is added only if it has at least as
     * many tasks as the current one. Example: with 12 tasks running, a 5-task short scenario is
     * dropped, while an equal count is added.
     */
    private void startSync(final SyncScenario syncScenario) {
        if (syncScenario == null) {
            LogManager.log("Invalid sync scenario!");
            return;
        }

        closeDrawerIfNeeded(new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                SyncManager syncManager = SyncManager.getInstance();

                int currentTasksCount = syncManager.getCurrentScenario().getTasks().size();
                int newTasksCount = syncScenario.getTasks().size();
                if (currentTasksCount > newTasksCount) {
                    // Do not overwrite current scenario if it has more tasks
                    return;
                }

                syncManager.addSyncScenario(syncScenario);
            }
        });
    }

    private void onSyncIndicatorClickDuringSync() {
        // Register configurations show the sync dialog, whose stop action leads to the same
        // confirmation; others go straight to the stop confirmation.
        if (Settings.isRegisterAppConfig()) {
            showSyncDialog();
        } else {
            onStopSync();
        }
    }

    private void onStopSync() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.sync_stop_confirmation)
                .setPositiveButton(R.string.sync_stop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SyncManager.getInstance().stop();
                    }
                })
                .setNegativeButton(R.string.app_general_cancel, null)
                .show();
    }

    /**
     * These lookups find the dialogs by their fragment tags and return null when none is shown.
     */
    private SyncDialog getSyncDialog() {
        return (SyncDialog) getFragmentManager().findFragmentByTag(SyncDialog.TAG);
    }

    private LoginDialogFragment getLoginDialog() {
        return (LoginDialogFragment) getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG);
    }

    private PincodeDialog getPinCodeDialog() {
        return (PincodeDialog) getFragmentManager().findFragmentByTag(PincodeDialog.TAG);
    }

    private PaymentsFragmentDialog getPaymentDialog() {
        return (PaymentsFragmentDialog) getFragmentManager().findFragmentByTag(PaymentsFragmentDialog.TAG);
    }

    /**
     * The dialog's stop callback dismisses it first and then asks the user to confirm stopping the
     * sync.
     */
    private void showSyncDialog() {
        SyncDialog syncDialog = new SyncDialog();
        syncDialog.setOnStopCallback(new Callback() {
            @Override
            public void onSuccess(Object parameter) {
                SyncDialog dialog = getSyncDialog();
                if (dialog != null) {
                    dialog.dismissAllowingStateLoss();
                }

                onStopSync();
            }
        });

        syncDialog.show(getFragmentManager(), SyncDialog.TAG);
    }

    /**
     * Redraws only when the version or the file name actually changed; clearing both makes the
     * title show the module description again on the next redraw.
     */
    private void invalidateNewVersionStatus(String newVersion, String newAppName) {
        if (Objects.equals(mNewAppVersion, newVersion) &&
                Objects.equals(mNewAppFileName, newAppName)) {
            return;
        }

        mNewAppVersion = newVersion;
        mNewAppFileName = newAppName;

        invalidateView();
    }

    /**
     * Plain login from the default state; only a successful login is handled, through onLogin.
     */
    private void showLoginDialog() {
        LoginDialogFragment dialogFragment = new LoginDialogFragment();
        dialogFragment.setLoginFragmentInitialState(LoginFragment.State.DEFAULT);
        dialogFragment.setListener(new LoginDialogFragment.EventListener() {
            @Override
            public void onCompanySelected(LoginDialogFragment dialogFragment) {
            }

            @Override
            public void onLoginSuccess(LoginDialogFragment dialogFragment) {
                RootActivity.this.onLogin();
            }

            @Override
            public void onCompanyListCancel(LoginDialogFragment dialogFragment) {

            }
        });

        showLoginDialog(dialogFragment);
    }

    /**
     * Refuses to show for a finishing or destroyed activity, for display configurations, or when a
     * login dialog is already on screen under the tag, in which case the given fragment is just
     * not shown.
     */
    private void showLoginDialog(LoginDialogFragment dialogFragment) {
        if (isFinishing() || isDestroyed()) {
            LogManager.log("Request to show login dialog for the non-valid activity %s, ignored", this);
            return;
        }

        if (Settings.isDisplayAppConfig()) {
            LogManager.log("Request to show login dialog for %s, ignored", Settings.appConfigName());
            return;
        }

        if (getLoginDialog() != null) {
            LogManager.log("Request to show login dialog, but dialog is on screen already: %s", dialogFragment);
            return;
        }

        LogManager.log("Showing the login dialog %s for %s...", dialogFragment, this);
        dialogFragment.show(getFragmentManager(), LoginDialogFragment.TAG);
    }

    private void hideLoginScreen() {
        LoginDialogFragment dialogFragment = getLoginDialog();
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    /**
     * At most one PIN dialog at a time, found by tag. It cannot be cancelled, offers a log-out
     * button, and reports entered codes to this activity.
     */
    private void showPinCodeScreen() {
        LogManager.log("Request to show pin code dialog, current dialog on screen: %s", getPinCodeDialog());
        if (getPinCodeDialog() != null) {
            return;
        }

        PincodeDialog pinCodeDialog = new PincodeDialog();
        pinCodeDialog.setTitle(LocalizationManager.getString(R.string.enter_pincode));
        pinCodeDialog.setLogoutButtonVisible(true);
        pinCodeDialog.setListener(this);
        pinCodeDialog.setCancelable(false);
        pinCodeDialog.show(getFragmentManager(), PincodeDialog.TAG);
    }

    /**
     * The entry is cleared after every attempt; a null employee means no match and keeps the
     * dialog open. On a match the user is set locally and on the server, the screen is unlocked,
     * the initial module reselected, the idle countdown restarted, the dialog closed, and a
     * locations sync queued.
     */
    @Override
    public void onPincodeEntered(PincodeDialog pincodePopup, String enteredCode, DBEmployee currentEmployee) {
        pincodePopup.resetPincode();
        if (currentEmployee == null) {
            return;
        }

        UserSession.getInstance().setCurrentUserId(currentEmployee.id);
        UserSession.getInstance().switchUserOnServer(currentEmployee.id);
        setScreenLocked(false);
        activateInitialModule();
        resetInactivityTimer();
        pincodePopup.dismissAllowingStateLoss();
        SyncManager.getInstance().addSyncScenario(ICSyncScenario.locationsGetScenario());
    }

    /**
     * Uploads the failed database file under a critical operation dialog. When the upload task
     * finishes, the current company is flagged to get a new database on its next initialization,
     * and a message confirms the upload.
     */
    private void uploadBackupDBFile(final String backupFilePath) {
        DbUploadingCriticalOperation uploadingOperation = new DbUploadingCriticalOperation(
                backupFilePath, Webservice.getInstance().getUploadFileUrl()) {

            @Override
            public void onTaskFinished(WebTask task) {
                super.onTaskFinished(task);
                DBManager.createNewDbOnNextDbInitForCompanyId(UserSession.getInstance().getCurrentCompanyId());

                new AlertDialog.Builder(RootActivity.this)
                        .setTitle(R.string.upload_finished)
                        .setMessage(R.string.db_uploaded_message)
                        .setNeutralButton(R.string.app_general_cancel, null)
                        .show();
            }
        };
        new CriticalOperationDialog().showAndExecute(getFragmentManager(), uploadingOperation);
    }

    //ModuleListFragment.EventListener

    @Override
    public void onModuleSelected(Module module) {
        // The drawer is closed before switching, and a null module only closes it.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mDrawerView);
        }

        if (module != null) {
            activateModule(module, null);
        }
    }

    /**
     * Selecting the current module again passes any user info to its page and refreshes the header
     * without showing the fragment again. A new module needs the detail container and a live
     * activity; its fragment is shown, and for non-fullscreen modules their saved action views and
     * back listener are restored before it becomes current.
     */
    public void activateModule(Module module, Map<String, Object> userInfo) {
        if (module == getCurrentModule()) {
            if (userInfo != null) {
                module.getModulePageFragment().processInfoForPage(userInfo);
            }

            // set the current module again to refresh the view
            setCurrentModule(module);
            return;
        }

        if (findViewById(R.id.module_detail_container) == null) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        module.showModuleFragmentInRootActivity(this, userInfo);

        if (!(module instanceof FullscreenDialogModule)) {
            showModuleActionViews(mModuleActionsMap.get(module.type));
            showBackAction(mModuleBackActionsMap.get(module.type));
        }

        setCurrentModule(module);
    }

    @Override
    public void onLogOut() {
        // Log-out asks for confirmation. Cancel sets the current module again, which redraws the
        // header title.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.logout_confirmation)
                .setMessage(R.string.logout_confirmation_message)
                .setPositiveButton(R.string.log_out, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performUserLogOut();
                    }
                })
                .setNegativeButton(R.string.app_general_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //refresh module title in root activity
                        RootActivity.this.setCurrentModule(RootActivity.this.getCurrentModule());
                    }
                })
                .show();
    }

    /**
     * Companies that allow sign-out lock the screen behind the PIN prompt; others go through the
     * full log-out confirmation.
     */
    @Override
    public void onSignOut() {
        DBCompany activeCompany = DBCompany.currentCompany();
        if (activeCompany != null && activeCompany.isSignOutEnabled()) {
            setScreenLocked(true);
            showPinCodeScreen();
        } else {
            onLogOut();
        }
    }

    @Override
    public void onUserProfile() {
        showInfoPopUp(mNavigationDrawerButton);
    }

    /**
     * A forced log-out skips the data upload and closes the session at once.
     */
    public void performForcedLogOut() {
        LogManager.log("+++++++++++ APP LOGOUT (FORCED) +++++++++++");
        closeSession();
    }

    /**
     * A user log-out first uploads pending data and closes the session only after that upload
     * ends.
     */
    public void performUserLogOut() {
        LogManager.log("+++++++++++ APP LOGOUT +++++++++++");
        uploadAllData(new Runnable() {
            @Override
            public void run() {
                closeSession();
            }
        });
    }

    /**
     * Runs the completion at once when there is nothing to send or a location switch is in
     * progress. Otherwise a critical operation dialog stops the current sync, waits 200 ms,
     * listens for sync events and adds a full upload. The completion runs only when the sync
     * stops; a failure closes the dialog and shows the error, so the log-out or switch does not go
     * ahead.
     */
    public void uploadAllData(final Runnable completionRunnable) {
        final ICSyncScenario fullUploadSyncScenario = ICSyncScenario.fullUploadSyncScenario();
        if (fullUploadSyncScenario.getObjectsToSend().size() == 0) {
            completionRunnable.run();
            return;
        }

        if (isLocationSwitchInProgress()) {
            completionRunnable.run();
            return;
        }

        class LogOutCriticalOperation extends CriticalOperationDialog.CriticalOperation {
            @Override
            public void stop() {
                // Stopping the operation stops the sync, which ends the upload.
                LogManager.log("stop: %s", LogOutCriticalOperation.this);
                SyncManager.getInstance().stop();
            }

            @Override
            public boolean execute(CriticalOperationDialog dialog) {
                if (dialog != null) {
                    dialog.setStatusText(LocalizationManager.getString(R.string.root_syncing));
                }

                LogManager.log("execute: %s", LogOutCriticalOperation.this);
                SyncManager.getInstance().stopSyncAndRunAction(new Runnable() {
                    @Override
                    public void run() {
                        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setIsObservingEvents(true);
                                SyncManager.getInstance().addSyncScenario(fullUploadSyncScenario);
                            }
                        }, 200);
                    }
                });

                return true;
            }

            /**
             * Guard so the three local receivers are registered or unregistered once; they are
             * added just before the upload starts and removed when it stops or fails.
             */
            protected boolean mIsObservingEvents = false;

            public void setIsObservingEvents(boolean isObservingEvents) {
                if (mIsObservingEvents == isObservingEvents) {
                    return;
                }

                LogManager.log("setIsObservingEvents: %s %s", isObservingEvents, LogOutCriticalOperation.this);
                mIsObservingEvents = isObservingEvents;
                BroadcastManager.observeBroadcast(isObservingEvents, SyncManager.SYNC_DID_PROGRESS, mSyncDidProgressReceiver);
                BroadcastManager.observeBroadcast(isObservingEvents, SyncManager.SYNC_TASK_DID_FAIL, mSyncDidFailReceiver);
                BroadcastManager.observeBroadcast(isObservingEvents, SyncManager.SYNC_DID_STOP, mSyncDidEndReceiver);
            }

            private BroadcastReceiver mSyncDidProgressReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Progress fraction to percent, rounded: 0.256 becomes 25.6 and shows as 26.
                    final float progress = intent.getFloatExtra(SyncManager.SYNC_PROGRESS_KEY, 0);
                    float progressPercent = progress * 100;
                    CriticalOperationDialog operationDialog = getCriticalOperationDialog();
                    if (operationDialog != null) {
                        operationDialog.setProgressValue(Math.round(progressPercent));
                    }
                }
            };

            private BroadcastReceiver mSyncDidEndReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogManager.log("mSyncDidEndReceiver: %s", LogOutCriticalOperation.this);
                    // Receivers are removed before the dialog closes, so later sync runs do not
                    // call the completion again.
                    setIsObservingEvents(false);
                    closeDialog();
                    completionRunnable.run();
                }
            };

            private BroadcastReceiver mSyncDidFailReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogManager.log("mSyncDidFailReceiver: %s", LogOutCriticalOperation.this);
                    setIsObservingEvents(false);
                    closeDialog();

                    Exception error = (Exception) intent.getSerializableExtra(SyncManager.SYNC_ERROR_KEY);
                    ICJsonTask syncTask = (ICJsonTask) intent.getSerializableExtra(SyncManager.SYNC_TASK_KEY);

                    // The error is stored on the header indicator and shown straight away, because
                    // the log-out has stopped and the user must see why.
                    mSyncIndicator.setLastErrorForTask(error, syncTask);
                    mSyncIndicator.showLastSyncError();
                }
            };
        }

        new CriticalOperationDialog().showAndExecute(getFragmentManager(), new LogOutCriticalOperation());
    }

    private void closeSession() {
        // Sync is stopped before the session closes, so no sync task runs on a closed session;
        // closing is skipped if the session is not open.
        SyncManager.getInstance().stop();
        UserSession session = UserSession.getInstance();
        if (session.isOpened()) {
            session.close();
        }
    }

    /**
     * Nothing to draw without a current module. The title shows an update notice when a new
     * version is known, otherwise the module's description. Clock, location switch and SMS number
     * visibility follow settings and the module. Shadow and header are brought to front in that
     * order, so the header ends up on top of module content.
     */
    private void invalidateView() {
        Module currentModule = getCurrentModule();
        if (currentModule == null) {
            return;
        }

        if (mNewAppVersion != null) {
            makeTitleClickableToHandleNewVersion();
        } else {
            setModuleTitle(currentModule.getDescriptionKey());
        }

        setClockVisible(Settings.getBool(Settings.SHOW_CLOCK, false));
        mLocationSwitchButton.setVisibility(DBCompany.isLocationSwitchAllowed() ? View.VISIBLE : View.GONE);
        if (mSmsStoreNumberContainer != null) {
            mSmsStoreNumberContainer.setVisibility(
                    currentModule.type == Module.Type.MESSAGES ? View.VISIBLE : View.GONE);
        }
        // Bring the header to front
        mHeaderShadowView.bringToFront();
        mHeaderView.bringToFront();
    }

    public void setModuleTitle(String moduleTitle) {
        // Sets the title text directly; a new-version title and its click handler are replaced
        // only by the next invalidateView.
        mModuleTitleTextView.setText(moduleTitle);
    }

    public void setModuleTitle(int moduleTitleId) {
        setModuleTitle(LocalizationManager.getString(moduleTitleId));
    }

    // clock
    public void setClockVisible(boolean isVisible) {
        // Showing schedules the first tick one interval later, and only then does the time view
        // appear; hiding hides it at once and cancels the pending tick.
        if (mIsClockVisible == isVisible) {
            return;
        }
        mIsClockVisible = isVisible;
        if (isVisible) {
            mClockHandler.postDelayed(mClockTimerRunnable, CLOCK_UPDATE_INTERVAL);
        } else {
            mCurrentTimeTexView.setVisibility(View.GONE);
            mClockHandler.removeCallbacks(mClockTimerRunnable);
        }
    }

    Handler mClockHandler = new Handler();
    /**
     * Each tick shows the current time and posts itself again, so the clock runs until
     * setClockVisible(false) removes the callback.
     */
    Runnable mClockTimerRunnable = new Runnable() {
        @Override
        public void run() {
            mCurrentTimeTexView.setVisibility(View.VISIBLE);
            mCurrentTimeTexView.setText(LocalizationManager.formatDate(DateUtil.now(), DateUtils.FORMAT_SHOW_TIME));
            mClockHandler.postDelayed(this, CLOCK_UPDATE_INTERVAL);
        }
    };

    /**
     * The title becomes "label: version ›" and clickable. A tap opens a list with download and
     * release notes, each label mapped to its action. The dialog sits at the top of the window,
     * offset down by the title's height.
     */
    private void makeTitleClickableToHandleNewVersion() {
        String updateAvailable = LocalizationManager.getString(R.string.app_update_available);
        String moduleTitle = updateAvailable + ": " + mNewAppVersion + " \u203a";
        mModuleTitleTextView.setText(moduleTitle);
        mModuleTitleTextView.setClickable(true);
        mModuleTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Map<String, Runnable> itemsMap = new HashMap<>();
                itemsMap.put(LocalizationManager.getString(R.string.main_title_donwnload), new Runnable() {
                    @Override
                    public void run() {
                        onUpdateButtonPressed();
                    }
                });
                itemsMap.put(LocalizationManager.getString(R.string.info_release_notes), new Runnable() {
                    @Override
                    public void run() {
                        onReleaseNotesButtonPressed();
                    }
                });

                Set<String> keys = itemsMap.keySet();
                final String[] items = keys.toArray(new String[keys.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(RootActivity.this);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Runnable action = itemsMap.get(items[which]);
                        if (action != null) action.run();
                    }
                });
                AlertDialog dialog = builder.create();

                Window window = dialog.getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                int[] location = new int[2];
                mModuleTitleTextView.getLocationOnScreen(location);
                layoutParams.x = 0;
                layoutParams.y = mModuleTitleTextView.getHeight();
                layoutParams.gravity = Gravity.TOP;
                window.setAttributes(layoutParams);

                dialog.show();
            }
        });
    }

    /**
     * Login order: display servers, hide the login dialog, initial module, first-run subsystems, a
     * full sync, autosync, unlock, and clear the location switch flag.
     */
    public void onLogin() {
        DeviceManager.recordLoginEvent("Login Screen");
        startDisplayServers();
        hideLoginScreen();
        activateInitialModule();
        initializeSubSystems();
        startSyncInBackground(ICSyncScenario.ScenarioType.FullSync);
        setIsAutosyncActive(true);
        setScreenLocked(false);
        setIsLocationSwitchInProgress(false);
    }

    //InfoPopUpWindow.EventListener

    @Override
    public void onSupportButtonPressed() {
        // Info pop-up entries open web view dialogs tagged with their type name.
        InfoWebViewDialog.Type type = InfoWebViewDialog.Type.Support;
        new InfoWebViewDialog().setType(type).show(getFragmentManager(), type.name());
    }

    @Override
    public void onUpdateButtonPressed() {
        // Without both a version and a file name, the app reports the latest version as installed
        // and checks quietly for updates. Otherwise it asks to download and builds an Updater from
        // the update base URL plus the file name, with this activity as listener.
        if (TextUtils.isEmpty(mNewAppVersion) || TextUtils.isEmpty(mNewAppFileName)) {
            ICAlertDialog.success(R.string.latest_version_installed);
            UpdateHelper.checkForUpdatesSilently();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.new_version_available)
                .setMessage(LocalizationManager.getString(R.string.download_update, mNewAppVersion))
                .setNeutralButton(R.string.app_general_cancel, null)
                .setPositiveButton(R.string.download_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUpdater = new Updater(RootActivity.this,
                                Webservice.getInstance().getUpdateBaseUrl() + mNewAppFileName,
                                mNewAppFileName, mNewAppVersion);
                        mUpdater.setListener(RootActivity.this);
                        mUpdater.setNotificationTitle(Settings.appBuildFlavor().getName());
                        mUpdater.downloadUpdate();
                    }
                })
                .show();
    }

    @Override
    public void onReleaseNotesButtonPressed() {
        InfoWebViewDialog.Type type = InfoWebViewDialog.Type.ReleaseNotes;
        new InfoWebViewDialog().setType(type).show(getFragmentManager(), type.name());
    }

    @Override
    public void onExitButtonPressed() {
        // Peripherals are closed and the task finished before System.exit(0) ends the process.
        DeviceManager.closePeripherals();
        finishAffinity();
        System.exit(0);
    }

    @Override
    public void onRestartButtonPressed() {
        // Restart goes through restartApp, which relaunches after the exit.
        restartApp();
    }

    @Override
    public void onAboutButtonPressed() {
        AboutDialog aboutDialog = new AboutDialog();
        aboutDialog.show(getFragmentManager(), "aboutDialog");
    }

    @Override
    public void onSelfOrderingSelected() {
        // Entering self-ordering needs a permission checked through the PIN dialog. On success the
        // flag is persisted, a default uncaught exception handler is installed, and the
        // self-ordering module is selected.
        PincodeDialog.runActionWithPermission(null, 386, R.string.enter_managers_pincode_to_enter_selfordering_mode, Integer.valueOf(R.string.user_has_no_permissions_to_enter_selfordering_mode), new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee result) {
                Settings.putBool(Settings.SELF_ORDERING_ACTIVE, true);
                Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
                onModuleSelected(Module.getModuleByType(Module.Type.SELF_ORDERING));
            }
        }, getFragmentManager());
    }

    @Override
    public void onServiceButtonPressed() {
        // Service tools open in their own dialog.
        new ServiceDialog().show(getFragmentManager(), "serviceDialog");
    }

    @Override
    public void onReferButtonPressed() {
        InfoWebViewDialog.Type type = InfoWebViewDialog.Type.ReferAndEarn;
        new InfoWebViewDialog().setType(type).show(getFragmentManager(), type.name());
    }

    private void startDisplayServers() {
        // Display servers and register tasks start and stop together.
        CustomerDisplayServer.getInstance().start();
        KitchenDisplayServer.getInstance().start();

        RegisterTasksManager.start();
    }

    private void stopDisplayServers() {
        CustomerDisplayServer.getInstance().stop();
        KitchenDisplayServer.getInstance().stop();

        RegisterTasksManager.stop();
    }

    @Override
    public void onUserInteraction() {
        // Every interaction with the activity is announced to the rest of the app as a broadcast.
        BroadcastManager.sendBroadcast(new Intent("USER_DID_INTERACT"));
    }

    //Updater.EventListener

    private Updater mUpdater;

    @Override
    public void onStartCheckingForUpdate(Updater updater) {
    }

    @Override
    public void onUpdateError(Updater updater, Exception error) {
        // Download errors close the progress dialog and show the error message.
        getUpdateProgressDialog().dismiss();

        ICAlertDialog.error(error.getMessage());
    }

    @Override
    public void onUpdateFileDownloadStarted(Updater updater) {
        // The progress dialog is titled with the version being downloaded and shown when the
        // download starts.
        String progressText = LocalizationManager.getString(R.string.downloading_update_version, mNewAppVersion);
        getUpdateProgressDialog().setTitle(progressText);
        getUpdateProgressDialog().show();
    }

    @Override
    public void onUpdateFileDownloadProgress(Updater updater, int progress) {
        getUpdateProgressDialog().setProgress(progress);
    }

    @Override
    public void onUpdateFileDownloaded(Updater updater, Uri filePath) {
        // When the download finishes, the dialog closes and installation starts from the
        // downloaded file.
        getUpdateProgressDialog().dismiss();
        UpdateHelper.installUpdate(updater, filePath);
    }

    @Override
    public void onRemoteVersionReceived(Updater updater, final int remoteVersion, final String fileName) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result decides whether the request counts as granted. The
        // update-file request needs nothing further. A storage grant resumes a pending updater
        // download, or with no updater broadcasts the grant 1.5 seconds later. Other codes are
        // sent on as a sticky broadcast with the full results.
        boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            case 103:
                if (permissionGranted) {
                    ICDevice.onPermissionsGranted(requestCode);
                }
                break;
            case UpdateHelper.PERMISSION_DELETE_OLD_INSTALL_FILES:
                // no action for this request
                break;
            case Updater.PERMISSION_REQUEST_ACCESS_EXTERNAL_STORAGE:
                if (permissionGranted) {
                    if (mUpdater != null) {
                        mUpdater.downloadUpdate();
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BroadcastManager.sendBroadcast(new Intent(Updater.DOWNLOAD_PERMISSION_GRANTED));
                            }
                        }, 1500);
                    }
                }
                break;
            default: {
                Intent intent = new Intent("RUNTIME_PERMISSION_GRANTED");
                intent.putExtra("EXTRA_RUNTIME_PERMISSION_REQUEST_ID", requestCode);
                intent.putExtra("EXTRA_RUNTIME_PERMISSIONS_LIST", permissions);
                intent.putExtra("EXTRA_RUNTIME_PERMISSIONS_GRANT_RESULTS", grantResults);

                // The propagate flag stored when the request was made is attached and then
                // removed, so each request code carries it once.
                if (mPropagateEventMap.containsKey(requestCode)) {
                    intent.putExtra("PROPAGATE_EVENT", mPropagateEventMap.get(requestCode));
                    mPropagateEventMap.remove(requestCode);
                }

                BroadcastManager.sendStickyBroadcast(intent);
            }
        }
    }

    /**
     * The superclass is not called, so no view or fragment state is saved and a recreated activity
     * builds its UI fresh.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // instance state is not saved
    }

    /**
     * Propagate flags keyed by permission request code, filled by the request receiver and used
     * once in onRequestPermissionsResult.
     */
    private HashMap<Integer, Boolean> mPropagateEventMap = new HashMap<>();

    /**
     * Register configurations only, and once: the shown flag is persisted. The interval in days is
     * hours over 24: restaurants 48 / 24 = 2, others 168 / 24 = 7.
     */
    private void showDbServiceAlertIfNeeded() {
        if (!Settings.isRegisterAppConfig()) {
            return;
        }

        if (Settings.getBool(Settings.DB_SERVICE_TIME_INITIAL_ALERT_SHOWN, false)) {
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        boolean isRestaurantMode = company != null && company.getBusinessType().isRestaurant();
        int serviceIntervalInDays = (isRestaurantMode ? 48 : 168) / 24;

        String message = LocalizationManager.getString(R.string.db_service_time_initial_message, String.valueOf(serviceIntervalInDays));

        new AlertDialog.Builder(this)
                .setTitle(R.string.db_service_time_initial_title)
                .setMessage(message)
                .setNeutralButton(R.string.app_general_ok, null)
                .show();

        Settings.putBool(Settings.DB_SERVICE_TIME_INITIAL_ALERT_SHOWN, true);
    }

    private void restartApp() {
        // Shows progress, then after 3 seconds schedules a relaunch and exits the process through
        // onExitButtonPressed.
        ICProgressDialog.show(R.string.restarting_ellipsis);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ICDevice.scheduleAppLaunchAfterDelay(RootActivity.this, 1);
                onExitButtonPressed();
            }
        }, 3000);
    }

    private void rebootDevice() {
        // Shows progress and tries a reboot after 3 seconds; if the reboot fails, the dialog
        // closes, an error toast appears and the app restarts instead.
        ICProgressDialog.show(R.string.rebooting_ellipsis);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ICDevice.reboot(new Callback<Void>() {
                    @Override
                    public void onError(Exception e) {
                        ICProgressDialog.dismiss();
                        ICAlertDialog.toastError(R.string.reboot_failed);
                        restartApp();
                    }
                });
            }
        }, 3000);
    }
}
