/*
 * Shows sync status through a sync button, a stop button, a circular progress view, a progress bar
 * and a title. Every widget is rebuilt from three inputs: the State, the online flag and the
 * data-page counters. Each setter changes one input and then calls invalidateView or
 * invalidateTitle. These derive each widget's visibility, text and color from scratch. After
 * setLastErrorForTask moves to ERROR, showLastSyncError can open a dialog showing the error and
 * the failed request, with retry, skip and stop actions sent to the SyncManager singleton.
 */
package com.velmeren.UI.Shared.Controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Webservice.WebTask;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Locale;

public class SyncIndicator extends LinearLayout {
    public enum State {
        DEFAULT,
        SYNCING,
        ERROR
    }

    /**
     * Changed only through setState, which setLastErrorForTask also uses; setState skips the
     * redraw when the value is unchanged.
     */
    private State mState;
    private CircleProgressView mProgressView;
    private Button mSyncButton;
    private Button mStopButton;
    private TextView mSyncTitleTextView;
    private ProgressBar mSyncProgressBar;
    /**
     * Starts at construction time, so an error before any recorded sync shows a span measured from
     * creation.
     */
    private Date mLastSuccessfulSyncTime;
    private boolean mOnline;
    private Exception mLastSyncError;
    private WebTask mLastFailedTask;
    /**
     * Zero-based index of the page being fetched; together with mDataPageCount it drives the page
     * title.
     */
    private int mCurrentDataPage;
    private int mDataPageCount;

    public SyncIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        mOnline = true;
        mState = State.DEFAULT;
        mLastSuccessfulSyncTime = DateUtil.now();
        mCurrentDataPage = 0;
        mDataPageCount = 0;

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sync_indicator, this, true);

        mProgressView = (CircleProgressView)findViewById(R.id.circleView);
        mSyncButton = (Button)findViewById(R.id.syncButton);
        mStopButton = (Button)findViewById(R.id.stopButton);
        mSyncTitleTextView = (TextView)findViewById(R.id.syncTitle);
        mSyncProgressBar = (ProgressBar)findViewById(R.id.syncProgressBar);
    }

    public State getState() {
        return mState;
    }

    public boolean isOnline() {
        return mOnline;
    }

    public void setOnline(boolean online)
    {
        if (mOnline == online)
            return;

        mOnline = online;

        invalidateView();
    }

    public void setState(State value)
    {
        if (mState == value) {
            return;
        }

        mState = value;

        invalidateView();
    }

    /**
     * The sync and stop buttons swap only while syncing online. Offline shows the sync button with
     * the disabled caption even in SYNCING; for example, SYNCING while offline hides both progress
     * views and the stop button.
     */
    public void invalidateView()
    {
        final SyncIndicator.State state = getState();

        boolean isSyncing = state == SyncIndicator.State.SYNCING;
        boolean isInErrorState = (state == SyncIndicator.State.ERROR);

        boolean isOnline = isOnline();

        boolean showSyncButton = !(isSyncing && isOnline);
        boolean showProgressBar = (isSyncing && isOnline);
        boolean showStopButton = (isSyncing && isOnline);

        mSyncButton.setVisibility(showSyncButton ? View.VISIBLE : View.INVISIBLE);
        mStopButton.setVisibility(showStopButton ? View.VISIBLE : View.GONE);
        mProgressView.setVisibility(showProgressBar ? View.VISIBLE : View.INVISIBLE);
        mSyncProgressBar.setVisibility(showProgressBar ? View.VISIBLE : View.INVISIBLE);

        // The title is first set from the page info; the offline and error branches below may
        // overwrite it.
        invalidateTitle();

        // Offline greys out both the button text and the title.
        int buttonTextColorResId = isOnline ? R.attr.ic_theme_background_color : R.attr.ic_theme_disabled_color;
        int buttonTextColor = ICAppearanceManager.colorFromCurrentTheme(buttonTextColorResId);
        mSyncButton.setTextColor(buttonTextColor);
        mSyncTitleTextView.setTextColor(buttonTextColor);

        if (!isOnline) {
            mSyncButton.setText(R.string.ic_sync_disabled);
            mSyncTitleTextView.setText(R.string.no_sync);
            return;
        }

        int syncCaptionResId = (isInErrorState ? R.string.ic_sync_problem : R.string.ic_sync);
        mSyncButton.setText(syncCaptionResId);

        // In ERROR the title shows how long ago the last success was, replacing the page title.
        if (isInErrorState && mLastSuccessfulSyncTime != null) {
            String syncTitle = DateUtil.getRelativeTimeSpanDescription(mLastSuccessfulSyncTime);
            mSyncTitleTextView.setText(syncTitle);
        }
    }

    /**
     * Shows page n/m once past the first page; currentIdx 2 with count 5 gives page 3/5, while
     * index 0 keeps the plain syncing or sync title.
     */
    private void invalidateTitle() {
        int page = mCurrentDataPage + 1;
        if (page < 2) {
            mSyncTitleTextView.setText(getState() == SyncIndicator.State.SYNCING ? R.string.root_syncing : R.string.root_sync);
        } else {
            String pageString = String.format(Locale.getDefault(), "%s %d/%d", LocalizationManager.getString(R.string.page), page, mDataPageCount);
            mSyncTitleTextView.setText(pageString);
        }
    }

    public Date getLastSuccessfulSyncTime() {
        return mLastSuccessfulSyncTime;
    }

    public void setLastSuccessfulSyncTime(Date value) {
        mLastSuccessfulSyncTime = value;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        if (mSyncButton != null)
            mSyncButton.setOnClickListener(listener);

        if (mStopButton != null)
            mStopButton.setOnClickListener(listener);
    }

    public void setProgress(float value)
    {
        if (mProgressView == null)
            return;

        // Animation length in milliseconds.
        final long msDuration = 300;

        mProgressView.setValueAnimated(value, msDuration);

        // Overall progress resets the page counters, so the title falls back to the plain sync
        // caption.
        mCurrentDataPage = 0;
        mDataPageCount = 0;
        invalidateView();
    }

    /**
     * Stores the error and the task for showLastSyncError; the state change redraws only if the
     * indicator was not already in ERROR.
     */
    public void setLastErrorForTask(Exception error, WebTask failedTask) {
        mLastSyncError = error;
        mLastFailedTask = failedTask;

        setState(SyncIndicator.State.ERROR);
    }

    public void showLastSyncError() {
        if (mLastFailedTask == null || mLastSyncError == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        String alertTitle = String.format("%s (%S)", LocalizationManager.getString(R.string.root_sync_error), LocalizationManager.getAppVersion());
        builder.setTitle(alertTitle);

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        mLastSyncError.printStackTrace(pw);
        String stackTrace = sw.toString();

        // The error message, request method, resource and parameters are rendered as HTML for the
        // dialog body.
        String fulltext = String.format(
                "<h1>%s</h1><p>Url: %s %s</p><font color='gray'>Params: %s</font></p>",
                mLastSyncError.getLocalizedMessage(),
                mLastFailedTask.getMethodName(),
                mLastFailedTask.getResource(),
                mLastFailedTask.getParams().toString()
        );

        TextView textView = new TextView(getContext());
        textView.setPadding(10, 10, 10, 10);
        textView.setText(Html.fromHtml(fulltext));
        textView.setTextColor(Color.BLACK);
        builder.setView(textView);

        builder.setPositiveButton(R.string.app_general_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final SyncManager manager = SyncManager.getInstance();

                // Retry first tries to resume the current sync; only when that returns false is
                // the sync stopped and a full sync scenario queued.
                if (manager.resume())
                    return;

                manager.stopSyncAndRunAction(new Runnable() {
                    @Override
                    public void run() {
                        manager.addSyncScenario(ICSyncScenario.fullSyncScenario());
                    }
                });
            }
        });

        // Skip is offered only for tasks that allow it.
        if (mLastFailedTask.allowToSkip()) {
            builder.setNeutralButton(R.string.app_general_skip, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SyncManager.getInstance().skipToNextTask();
                }
            });
        }

        builder.setNegativeButton(R.string.root_stop_sync, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SyncManager.getInstance().stop();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Redraws only the title, leaving button visibility and colors as they are.
     */
    public void setDataPageInfo(WebTask task, int currentIdx, int dataPageCount) {
        mCurrentDataPage = currentIdx;
        mDataPageCount = dataPageCount;

        invalidateTitle();
    }
}
