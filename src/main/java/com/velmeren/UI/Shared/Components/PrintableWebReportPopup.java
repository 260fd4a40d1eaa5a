/*
 * Extends the printable popup for reports whose data must be synchronized before printing. In
 * display mode, view setup adds a disabled Print button and calls prepareReportData, which asks
 * SyncManager to stop syncing and then run syncAndGenerateReportData. onReportDataPrepared marks
 * the data as ready, and onReportReady enables printing. In print mode, setup goes straight to
 * onReportReady. A sync failure before the data is ready, or a sync already paused on resume,
 * dismisses the popup and broadcasts a request to show the last sync error; any dismissal stops
 * SyncManager.
 */
package com.velmeren.UI.Shared.Components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.velmeren.Configuration.Module;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationItem;

public abstract class PrintableWebReportPopup extends PrintablePopupFragment {
    /**
     * Becomes non-null once a preparation request is handed to SyncManager and is never cleared
     * afterwards, so it records that preparation has started.
     */
    private Runnable mPrepareDataRunnable;
    private boolean mIsReportDataPrepared;

    protected Button mPrintButton;

    private BroadcastReceiver mSyncTaskDidFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored once the data is prepared, or in print mode, where no sync is awaited.
            if (!mIsReportDataPrepared && !isPrintMode()) {
                dismissAndShowLastSyncError();
            }
        }
    };

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        BroadcastManager.observeBroadcast(observe, SyncManager.SYNC_TASK_DID_FAIL, mSyncTaskDidFailReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A sync that is already paused when the popup resumes is handled the same way as a sync
        // failure.
        if (SyncManager.getInstance().getState() == SyncManager.State.PAUSED) {
            dismissAndShowLastSyncError();
        }
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        // On phones this returns false without calling the parent, leaving the window size unset
        // here; on tablets the parent's display or print size is applied.
        return ICDevice.isTablet() && super.setSpecificSize(window);
    }

    private void dismissAndShowLastSyncError() {
        dismiss();
        BroadcastManager.sendBroadcast(new Intent(Module.DISPLAY_LAST_SYNC_ERROR));
    }

    protected void prepareReportData() {
        // Three cases: if the data is already prepared, the completion hook runs again; if a
        // request is already queued, it is only logged; otherwise the syncing message is shown and
        // a request is queued.
        if (mIsReportDataPrepared) {
            onReportDataPrepared();
        } else if (mPrepareDataRunnable != null) {
            LogManager.log("%s > Report preparation already in progress.", getClass().getSimpleName());
        } else {
            setLoadingMessage(R.string.root_syncing);

            mPrepareDataRunnable = new Runnable() {
                @Override
                public void run() {
                    // The action can run after the popup's view is gone, and report generation is
                    // skipped in that case.
                    if (getView() != null) {
                        PrintableWebReportPopup.this.syncAndGenerateReportData();
                    }
                }
            };

            SyncManager.getInstance().stopSyncAndRunAction(mPrepareDataRunnable);
        }
    }

    protected abstract void syncAndGenerateReportData();

    @Override
    protected boolean isLoading() {
        // The Print button stays disabled until onReportReady, so the parent's wait-text check
        // treats a disabled button as loading.
        return mPrintButton != null && !mPrintButton.isEnabled();
    }

    @Override
    protected void performAdditionalSetup(View container) {
        mPrintButton = new Button(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        mPrintButton.setText(R.string.print);
        mPrintButton.setOnClickListener(getOnPrintAction());
        mPrintButton.setEnabled(false);

        NavigationItem navigationItem = getNavigationItem();
        navigationItem.setRightButton(mPrintButton);
        navigationItem.setRightPaddingDimenRes(R.dimen.zero);
        navigationItem.setTitle(getTitleResId());

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mWaitTextView.getLayoutParams();
        // Display mode adds a 40 dp top margin, e.g. 80 px at density 2.0; print mode has no
        // margin.
        layoutParams.setMargins(0, isPrintMode() ? 0 : (int) (40 * ICDevice.getScreenDensity()), 0, 0);
        mWaitTextView.setLayoutParams(layoutParams);

        LogManager.log("%s > View created", getClass().getSimpleName());

        // This runs inside the parent's onViewCreated after mWaitTextView is bound, which
        // prepareReportData needs for setLoadingMessage.
        if (isPrintMode()) {
            onReportReady();
        } else {
            prepareReportData();
        }
    }

    protected abstract int getTitleResId();

    protected abstract NavigationItem getNavigationItem();

    protected abstract View.OnClickListener getOnPrintAction();

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Sync is stopped on every dismissal, including the error path.
        SyncManager.getInstance().stop();
    }

    protected void onReportDataPrepared() {
        mIsReportDataPrepared = true;
    }

    protected void onReportReady() {
        mPrintButton.setEnabled(true);

        // In print mode the wait text stays, showing the sending-to-printer message.
        if (!isPrintMode()) {
            mWaitTextView.setVisibility(View.GONE);
        }
    }
}
