/*
 * Runs the drawer-close screen and keeps the close form unusable until its data is ready. On first
 * setup it stops background sync, runs a cash-register data sync scenario, and then reloads the
 * form. A flag records whether the report data is prepared. While that flag is false, a
 * sync-failure broadcast or a paused sync manager on resume dismisses the screen and asks for the
 * last sync error to be shown. Close and Z report actions from the form first pass a cash-error
 * check. Closing saves the register, queues another sync, reports the finish, and then offers
 * clock-out or signs out.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.Close;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Intents.ActivateModuleIntentBuilder;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.CloseSummary.DrawerCloseSummaryPopup;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerFormFragment;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerOperationFragment;
import com.velmeren.UI.Modules.TimeClock.TimeClockFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;

public class DrawerCloseFragment extends DrawerOperationFragment implements DrawerCloseFormFragment.EventListener {
    /**
     * Set to true once the sync-then-reload sequence completes. It is protected so a subclass can
     * start with it set and bypass the sync gate and the failure dismissal.
     */
    protected boolean mIsReportDataPrepared;
    /**
     * Non-null once a prepare action has been handed to the sync manager, so a repeated
     * initialSetup does not queue a second one.
     */
    private Runnable mPrepareDataRunnable;

    /**
     * Sync failures are ignored once data is prepared, so only a failure during the initial data
     * sync closes the screen.
     */
    private BroadcastReceiver mSyncTaskDidFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mIsReportDataPrepared) {
                return;
            }
            dismissAndShowLastSyncError();
        }
    };

    @Override
    protected int getTitleId() {
        return R.string.drawer_close;
    }

    @Override
    protected Class<? extends DrawerFormFragment> getOperationFormFragmentClass() {
        return DrawerCloseFormFragment.class;
    }

    @Override
    public DrawerCloseFormFragment getOperationFormFragment() {
        return (DrawerCloseFormFragment) super.getOperationFormFragment();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        // Registers or unregisters the receiver together with the base class's own broadcasts,
        // keeping the two symmetric.
        BroadcastManager.observeBroadcast(observe, SyncManager.SYNC_TASK_DID_FAIL, mSyncTaskDidFailReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A paused sync manager before the report data is prepared means the data sync failed, so
        // the report cannot be trusted and the screen is dismissed.
        if (!mIsReportDataPrepared && SyncManager.getInstance().getState() == SyncManager.State.PAUSED) {
            // data sync failure
            dismissAndShowLastSyncError();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs before the base view and form are built, so any order finalization happens before
        // the close totals are loaded.
        DBOrder.finalizeCompletedOrdersIfNeeded();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Resets the state to Default, reports an unsuccessful finish to the listener, and then asks
     * for the last sync error to be displayed. It is used by both the failure receiver and
     * onResume.
     */
    protected void dismissAndShowLastSyncError() {
        setState(DrawerOperationFragment.State.Default);
        notifyListenerAboutFinish(false);

        BroadcastManager.sendBroadcast(new Intent(Module.DISPLAY_LAST_SYNC_ERROR));
    }

    @Override
    protected void initialSetup() {
        getOperationFormFragment().setListener(this);

        // There are three cases. If the data is already prepared, the form reloads at once. If the
        // runnable exists, the sync was already requested and only the waiting UI is restored.
        // Otherwise this is the first entry and the sync is started.
        if (mIsReportDataPrepared) {
            onReportDataPrepared();
        } else if (mPrepareDataRunnable != null) {
            // Data sync is already in progress.
            LogManager.log("Drawer Close > Data sync already in progress.");
            setState(DrawerOperationFragment.State.Waiting);
            // Keeps a loading message already held in mLoadingMessage and falls back to the
            // syncing text only when it is null.
            setLoadingMessage(mLoadingMessage != null ? mLoadingMessage : R.string.root_syncing);
        } else {
            setState(DrawerOperationFragment.State.Waiting);
            setLoadingMessage(R.string.root_syncing);

            mPrepareDataRunnable = new Runnable() {
                @Override
                public void run() {
                    // The sync manager runs this action later, so a fragment whose view is gone by
                    // then does nothing.
                    if (getView() != null) {
                        syncAndGenerateReportData();
                    }
                }
            };
            // The prepare action runs only after the sync manager stops its current work.
            SyncManager.getInstance().stopSyncAndRunAction(mPrepareDataRunnable);
        }
    }

    protected void syncAndGenerateReportData() {
        // This value both chooses the loading text and tells the scenario whether sales data must
        // be synced.
        final boolean isSalesDataSyncNeeded = DBCashRegister.isSalesDataSyncRequired();

        setState(DrawerOperationFragment.State.Waiting);
        setLoadingMessage(isSalesDataSyncNeeded
                ? R.string.cash_register_syncing_sales
                : R.string.cash_register_calculating_totals);

        LogManager.log("Drawer Close > Sales data sync needed: %s", isSalesDataSyncNeeded);
        // The completion runnable fires when the scenario finishes. The view check skips the
        // reload if the fragment has lost its view meanwhile.
        ICSyncScenario scenario = ICSyncScenario.cashRegisterDataSyncScenario(isSalesDataSyncNeeded, new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    onReportDataPrepared();
                }
            }
        });
        SyncManager.getInstance().addSyncScenario(scenario);
    }

    protected void onReportDataPrepared() {
        mIsReportDataPrepared = true;
        // Clears the form's cash register before reloadData, so the reload does not keep the
        // register object held from before the sync.
        getOperationFormFragment().setCashRegister(null);
        getOperationFormFragment().reloadData();
        setState(DrawerOperationFragment.State.Default);
    }

    @Override
    protected void processCashDrawerOperation() {
        // On invalid item values the method stops here, before anything is saved or any sync is
        // queued.
        if (!getOperationFormFragment().validateItemValues()) {
            LogManager.log("Drawer Close > Validation failed");
            return;
        }

        LogManager.log("Drawer Close > Processing cash drawer operation");

        DBCashRegister cashRegister = getOperationFormFragment().formToModel();
        // Saved before the sync action is queued, so the scenario that runs afterwards sees the
        // closing values.
        cashRegister.saveWithoutRelations();

        SyncManager.getInstance().stopSyncAndRunAction(new Runnable() {
            @Override
            public void run() {
                // Whether sales data sync is required is evaluated again when the action runs. No
                // completion runnable is given, so nothing waits on this sync.
                final ICSyncScenario scenario = ICSyncScenario.cashRegisterDataSyncScenario(DBCashRegister.isSalesDataSyncRequired(), null);
                SyncManager.getInstance().addSyncScenario(scenario);
            }
        });

        // The finish is reported before the clock-out prompt, so the prompt and sign-out follow a
        // completed close.
        notifyListenerAboutFinish(true);

        final DBEmployee currentUser = DBEmployee.getCurrentUser();
        // A clocked-in user is asked to clock out. Yes opens the time clock module with this
        // employee preselected, and No signs out. A user who is not clocked in, or no user at all,
        // signs out directly.
        if (currentUser != null && currentUser.isClockedIn()) {
            ICAlertDialog.confirm(
                    R.string.drawer_close_clock_out_prompt, R.string.empty, R.string.drawer_close_clock_out,
                    R.string.app_general_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivateModuleIntentBuilder builder = IntentBuilder.activateModule(com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.TIME_CLOCK));
                    builder.putUserInfo(TimeClockFragment.EMPLOYEE_TO_SELECT_KEY, currentUser);
                    builder.broadcast();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BroadcastManager.sendBroadcast(new Intent(UserSession.SIGN_OUT_REQUEST));
                }
            });
        } else {
            BroadcastManager.sendBroadcast(new Intent(UserSession.SIGN_OUT_REQUEST));
        }
    }

    /**
     * The print runs only after the permission or a manager pincode succeeds. No failure callback
     * is given, so the caller's callback is not invoked when access is refused.
     */
    protected void onPrintZReportIfPermissible(final Callback<Void> callback) {
        DBEmployee user = DBEmployee.getCurrentUser();
        PincodeDialog.runActionWithPermission(
                user,
                DBAccessPermissionRules.ACCESS_Z_REPORT,
                R.string.enter_managers_pincode_to_reprint_z_report,
                R.string.user_has_no_permissions_to_reprint_z_report,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee employee) {
                        onPrintZReport(callback);
                    }
                },
                getFragmentManager());
    }

    @Override
    public void onPrintZReport(final Callback<Void> completion) {
        DBCashRegister cashRegisterToPrint = getOperationFormFragment().getCashRegister();
        // Without a register the chain stops here and the completion is never called, so a
        // combined print-and-close does not close the drawer.
        if (cashRegisterToPrint == null) {
            ICAlertDialog.error(R.string.cash_register_not_found_error);
            return;
        }

        // Cloned so that formToModel writes the form values into a copy, leaving the form's own
        // register unchanged.
        cashRegisterToPrint = cashRegisterToPrint.clone();

        LogManager.log("Drawer Close > Z Report printing");

        DrawerCloseSummaryPopup.showPrintableReport(getOperationFormFragment().formToModel(cashRegisterToPrint),
                getFragmentManager(), true, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void responseObject) {
                        LogManager.log("Drawer Close > Z Report printed");

                        // The completion is null when the print is triggered by itself. In
                        // print-and-close it is mCloseDrawerCallback, so the drawer closes only
                        // after the report prints.
                        if (completion != null) {
                            completion.onSuccess(responseObject);
                        }
                    }
                });
    }

    /**
     * Shared continuation that performs the actual close once every check has passed.
     */
    Callback<Void> mCloseDrawerCallback = new Callback<Void>() {
        @Override
        public void onSuccess(Void responseObject) {
            processCashDrawerOperation();
        }
    };

    @Override
    public void onCloseDrawer(double cashError) {
        checkCashError(cashError, mCloseDrawerCallback);
    }

    @Override
    public void onPrintZReportAndCloseDrawer(double cashError) {
        // The order is cash-error confirmation, then permission and print, then close.
        checkCashError(cashError, new Callback<Void>() {
            @Override
            public void onSuccess(Void responseObject) {
                onPrintZReportIfPermissible(mCloseDrawerCallback);
            }
        });
    }

    private void checkCashError(double cashError, final Callback<Void> callback) {
        // An exact zero skips the dialog. For example, 12.5 gives "over" and -3 gives "short",
        // while 0.0 (and -0.0, which equals 0) continues immediately.
        if (cashError == 0) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        // The sign picks the word: a positive error is over and a negative error is short. The
        // amount is formatted as currency as it stands.
        String errorType = (cashError > 0) ? LocalizationManager.getString(R.string.cash_error_over) : LocalizationManager.getString(R.string.cash_error_short);
        String errorMessage = LocalizationManager.getString(R.string.the_drawer_cash_is_short_or_over_format, errorType.toLowerCase(), Money.formatCurrency(cashError));

        // The cancel listener is null, so cancelling drops the callback and the drawer is not
        // closed.
        ICAlertDialog.confirm(
                LocalizationManager.getString(R.string.app_general_confirm),
                errorMessage,
                R.string.app_general_continue,
                R.string.app_general_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                },
                null);
    }
}
