/*
 * Shows the X report popup for the register drawer. It first enqueues a sync scenario, which may
 * sync sales data before totals are calculated. When that scenario's callback runs and the popup
 * still has a view, the active cash register is loaded and handed to the embedded summary
 * fragment, which supplies both the printable form and the print action. If no active register
 * exists, the popup dismisses and shows an error instead. Dismissal calls the completion callback,
 * but only in print mode.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.CloseSummary;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.view.View;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Components.PrintableWebReportPopup;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationItem;

public class DrawerCloseSummaryPopup extends PrintableWebReportPopup {
    /**
     * One summary fragment per popup, created with it and reused for printing, navigation and data
     * display.
     */
    private final DrawerCloseSummaryFragment mDrawerCloseSummaryFragment = new DrawerCloseSummaryFragment();
    private DBCashRegister mRegister;
    /**
     * Called once on dismissal, and only when the popup is in print mode.
     */
    private Callback<Void> mPrintCompletion;

    private DBCashRegister getRegister() {
        return mRegister;
    }

    private void setRegister(DBCashRegister register) {
        mRegister = register;
    }

    private void setCompletionCallback(Callback<Void> completionCallback) {
        mPrintCompletion = completionCallback;
    }

    /**
     * Entry point. Receipt-print rendering is configured only when printing on close was
     * requested; otherwise the base settings stay.
     */
    public static void showPrintableReport(DBCashRegister register,
                                           FragmentManager fragmentManager,
                                           boolean printReceiptOnClose,
                                           Callback<Void> completionCallback) {
        DrawerCloseSummaryPopup dialog = new DrawerCloseSummaryPopup();
        dialog.setRegister(register);
        dialog.setCompletionCallback(completionCallback);
        if (printReceiptOnClose) {
            dialog.setReceiptSettings(new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT));
        }

        dialog.show(fragmentManager, "xzReportPopup");
    }

    @Override
    protected PrintableFormFragment getPrintableFragment() {
        return mDrawerCloseSummaryFragment;
    }

    @Override
    protected void syncAndGenerateReportData() {
        // The loading message tells whether sales are being synced or only totals are being
        // calculated.
        boolean isSyncNeeded = DBCashRegister.isSalesDataSyncRequired();

        setLoadingMessage(isSyncNeeded
                ? R.string.cash_register_syncing_sales
                : R.string.cash_register_calculating_totals);
        LogManager.log("X/Z Report > Sales data sync needed: %s", isSyncNeeded);

        ICSyncScenario syncScenario = ICSyncScenario.cashRegisterDataSyncScenario(isSyncNeeded, new Runnable() {
            @Override
            public void run() {
                // The report is built only while the popup still has a view, so a popup whose view
                // is gone skips it.
                if (getView() != null) {
                    onReportDataPrepared();
                }
            }
        });
        SyncManager.getInstance().addSyncScenario(syncScenario);
    }

    @Override
    protected NavigationItem getNavigationItem() {
        return mDrawerCloseSummaryFragment.getNavigationItem();
    }

    @Override
    protected View.OnClickListener getOnPrintAction() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerCloseSummaryFragment.printReceipts();
            }
        };
    }

    @Override
    protected void onReportDataPrepared() {
        super.onReportDataPrepared();

        // The register shown is the currently active one, loaded here, and not the one passed to
        // showPrintableReport.
        setRegister(DBCashRegister.getActiveCashRegister());
        if (getRegister() != null) {
            onReportReady();
        } else {
            dismiss();
            ICAlertDialog.error(R.string.cash_register_not_found_error);
        }
    }

    @Override
    protected void onReportReady() {
        // The fragment receives the register before the base class is told the report is ready.
        mDrawerCloseSummaryFragment.setRegister(getRegister());
        super.onReportReady();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if(mPrintCompletion != null && isPrintMode()) {
            mPrintCompletion.onSuccess(null);
        }

        LogManager.log("X/Z Report > Popup dismissed");
    }

    @Override
    protected int getTitleResId() {
        return R.string.x_report;
    }
}
