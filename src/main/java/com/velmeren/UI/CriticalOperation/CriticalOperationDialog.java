/*
 * Shows a full-screen dialog with a status text and a progress bar while a CriticalOperation runs.
 * A caller calls showAndExecute, which attaches the operation and shows the dialog. Once the
 * activity is created, the operation's execute runs with the dialog, so it can push status and
 * progress through the setters. The dialog closes itself in three cases: a session-close broadcast
 * arrives, it resumes without an open session or an operation, or the operation calls closeDialog.
 * Any dismissal detaches and stops the operation.
 */
package com.velmeren.UI.CriticalOperation;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.ICDialogFragment;

import java.lang.ref.WeakReference;

public class CriticalOperationDialog extends ICDialogFragment {
    /**
     * Base for work shown by the dialog, with execute and stop as hooks. The dialog is held
     * through a weak reference, so an operation that outlives the fragment does not keep it alive.
     * getCriticalOperationDialog returns null once the dialog is detached or collected.
     */
    public static class CriticalOperation {
        public static interface Listener {
            public void onStart(CriticalOperation operation);
            public void onComplete(CriticalOperation operation);
        }

        public String name;
        private WeakReference<CriticalOperationDialog> mCriticalOperationDialog;
        private Listener mListener;

        public CriticalOperationDialog getCriticalOperationDialog() {
            return mCriticalOperationDialog == null ? null : mCriticalOperationDialog.get();
        }

        /**
         * Package-private, so only the dialog attaches or detaches itself; null clears the
         * reference.
         */
        void setCriticalOperationDialog(CriticalOperationDialog dialog) {
            mCriticalOperationDialog = dialog == null ? null : new WeakReference<>(dialog);
        }

        /**
         * Does nothing when no dialog is attached, because the static closeDialog returns early on
         * null.
         */
        public void closeDialog() {
            CriticalOperationDialog.closeDialog(getCriticalOperationDialog());
        }

        /**
         * Called by the dialog whenever it detaches this operation: on replacement, on closeDialog
         * and on dismiss. The base version does nothing.
         */
        public void stop() {
        }

        /**
         * Called from onActivityCreated with the hosting dialog; the base version does no work and
         * returns true.
         */
        public boolean execute(CriticalOperationDialog dialog) {
            return true;
        }

        public Listener getListener() {
            return mListener;
        }

        public void setListener(Listener mListener) {
            this.mListener = mListener;
        }
    }

    public static final String TAG = "CRITICAL_OP_DIALOG_TAG";

    /**
     * Set only through setOperation. Null makes onResume dismiss the dialog.
     */
    CriticalOperation mCurrentOperation;

    /**
     * Display values live in fields, so setter calls made before the view exists are kept;
     * invalidateView copies them into the widgets later. The defaults give 0 of 100.
     */
    private String mStatusText = LocalizationManager.getString(R.string.please_wait);
    private int mProgressValue = 0;
    private int mProgressMaxValue = 100;

    private TextView mCurrentStatusTextView;
    private ProgressBar mProgressBar;
    /**
     * A session-close broadcast closes this dialog, which first detaches and stops its operation.
     */
    private BroadcastReceiver mSessionCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            closeDialog(CriticalOperationDialog.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_critical_operation_dialog, container, false);
        mCurrentStatusTextView = (TextView) view.findViewById(R.id.currentStatusTextView);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Resets the maximum to 100 each time the view is created, replacing any earlier value.
        // getView is still null inside onCreateView, so invalidateView returns early and onResume
        // applies the values.
        setProgressMaxValue(100);

        if (!Settings.isProduction()) {
            // Outside production, tapping the status text recreates the activity
            mCurrentStatusTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null) {
                        getActivity().recreate();
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // execute runs only after the view and activity exist, so the operation can update the
        // widgets at once.
        if (mCurrentOperation != null) {
            mCurrentOperation.execute(this);
        }
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        // Registers or unregisters the session-close receiver according to observe, in addition to
        // whatever the base class observes.
        BroadcastManager.observeBroadcast(observe, UserSession.SESSION_CLOSE_EVENT, mSessionCloseReceiver);
    }

    public String getStatusText() {
        return mStatusText;
    }

    public void setStatusText(String text) {
        mStatusText = text;
        invalidateView();
    }

    public int getProgressValue() {
        return mProgressValue;
    }

    public void setProgressValue(int mProgressValue) {
        this.mProgressValue = mProgressValue;
        invalidateView();
    }

    public int getProgressMaxValue() {
        return mProgressMaxValue;
    }

    public void setProgressMaxValue(int mProgressMaxValue) {
        this.mProgressMaxValue = mProgressMaxValue;
        invalidateView();
    }

    private void invalidateView() {
        if (getView() == null)
            return;

        mCurrentStatusTextView.setText(getStatusText());
        mProgressBar.setProgress(getProgressValue());
        mProgressBar.setMax(getProgressMaxValue());
    }

    /**
     * A replaced operation is detached and stopped before the new one is attached, so two
     * operations never refer to this dialog at once; null simply detaches.
     */
    private void setOperation(CriticalOperation operation) {
        cancelCurrentOperation();

        mCurrentOperation = operation;

        if (mCurrentOperation != null) {
            mCurrentOperation.setCriticalOperationDialog(this);
        }
    }

    public void showAndExecute(FragmentManager fragmentManager, CriticalOperation operation) {
        showAndExecute(fragmentManager, TAG, operation);
    }

    /**
     * The operation is attached before show, so it is in place when onActivityCreated executes it.
     */
    public void showAndExecute(FragmentManager fragmentManager, String tag, CriticalOperation operation) {
        setOperation(operation);
        this.show(fragmentManager, tag);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applies values set while no view existed. The dialog also dismisses itself when the
        // session has closed or no operation is attached, for example after closeDialog ran while
        // it was not resumed.
        invalidateView();

        UserSession userSession = UserSession.getInstance();
        if (!userSession.isOpened() || (mCurrentOperation == null)) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Stops the operation however the dialog goes away.
        cancelCurrentOperation();
    }

    private void cancelCurrentOperation() {
        if (mCurrentOperation != null) {
            mCurrentOperation.setCriticalOperationDialog(null);
            mCurrentOperation.stop();
        }
    }

    /**
     * Detaches and stops the operation first, then dismisses at once only if the dialog is
     * resumed. Otherwise the null operation makes the next onResume dismiss it.
     * dismissAllowingStateLoss avoids a failure when state has already been saved.
     */
    private static void closeDialog(CriticalOperationDialog dialog) {
        if (dialog == null) {
            return;
        }

        dialog.setOperation(null);

        if (dialog.isResumed()) {
            dialog.dismissAllowingStateLoss();
        }
    }
}
