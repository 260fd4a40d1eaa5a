/*
 * Offline variant of the drawer close that computes the close report locally instead of syncing
 * first. Because the data-prepared flag starts true, the base setup calls onReportDataPrepared at
 * once, and sync failures never dismiss the screen. That method runs an AsyncTask that regenerates
 * the active register's report in the background, then reloads the form or ends the operation with
 * an error. A field holds the running task so only one runs at a time.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.Close;

import android.os.AsyncTask;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerOperationFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

public class OfflineDrawerCloseFragment extends DrawerCloseFragment {
    public OfflineDrawerCloseFragment() {
        // Setting the flag here makes the base initialSetup call onReportDataPrepared directly,
        // skipping the sync step.
        mIsReportDataPrepared = true;
    }

    @Override
    protected void onReportDataPrepared() {
        generateReport();
    }

    private void generateReport() {
        setState(DrawerOperationFragment.State.Waiting);
        setLoadingMessage(R.string.cash_register_calculating_totals);

        // If a task is already running, only the waiting UI is restored, and that task's callback
        // resets the state when it completes.
        if (mCloseDrawerTask != null) {
            return; // The report calculation task is running
        }

        // Passing true means report-only mode, so the task leaves the close time and employee
        // unset. The actual close happens later in processCashDrawerOperation.
        mCloseDrawerTask = new OfflineCloseDrawerTask(new Callback<Void>() {
            @Override
            public void onSuccess(Void responseObject) {
                mCloseDrawerTask = null;
                setState(DrawerOperationFragment.State.Default);
                getOperationFormFragment().setCashRegister(null);
                getOperationFormFragment().reloadData();
            }

            @Override
            public void onError(Exception e) {
                mCloseDrawerTask = null;
                setState(DrawerOperationFragment.State.Default);
                notifyListenerAboutFinish(false);

                // The error text includes the exception message when an exception exists, and uses
                // the generic message otherwise.
                if (e != null) {
                    String message = String.format(LocalizationManager.getString(R.string.error_z_report_generation_failed_format), e.getMessage());
                    ICAlertDialog.error(message);
                } else {
                    ICAlertDialog.error(R.string.error_z_report_generation_failed);
                }
            }
        }, true);
        mCloseDrawerTask.execute();
    }

    /**
     * Non-null only while a task is running. Both callbacks clear it so the report can be
     * generated again.
     */
    private OfflineCloseDrawerTask mCloseDrawerTask;

    public static class OfflineCloseDrawerTask extends AsyncTask<Void, Void, Exception> {
        private final Callback<Void> mCallback;
        private final boolean mGenerateReportOnly;

        public OfflineCloseDrawerTask(Callback<Void> callback, boolean generateReportOnly) {
            mCallback = callback;
            mGenerateReportOnly = generateReportOnly;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            // Exceptions are returned rather than thrown, so they reach onPostExecute on the main
            // thread and are passed to onError.
            try {
                generateOfflineDrawerReport();
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        private void generateOfflineDrawerReport() throws Exception {
            DBCashRegister cashRegister = DBCashRegister.getActiveCashRegister();
            if (cashRegister == null) {
                LogManager.log("GENERATE Z REPORT ERROR: NO OPEN CASH REGISTER FOUND");
                throw new Exception(LocalizationManager.getString(R.string.cash_register_not_found_error));
            }

            cashRegister.removeFromCache();

            cashRegister.generateCloseDrawerReport();

            // Outside report-only mode the register is also stamped as closed by the current user.
            // In both modes it is saved.
            if (!mGenerateReportOnly) {
                cashRegister.closeDateTime = DateUtil.sqlNow();
                cashRegister.closeEmployeeId = UserSession.getInstance().getCurrentUserId();
                cashRegister.markAsUpdated();
            }

            cashRegister.saveWithoutRelations();
        }

        @Override
        protected void onPostExecute(Exception error) {
            // A null result means the generation succeeded.
            if (error == null) {
                mCallback.onSuccess(null);
            } else {
                mCallback.onError(error);
            }
        }
    }
}
