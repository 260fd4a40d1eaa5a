/*
 * Connects to the EZTeePro app and shows the progress of that attempt. The screen has three
 * states, with a status text and an error text. Each setter stores its value and then calls
 * invalidateView, which redraws only while a view exists, and onResume redraws so values set while
 * the view was gone still appear. showETN, run from didAppear and from the retry button, enters
 * WAIT with a connecting message. Its callback then moves to DEFAULT with a wait-for-app message,
 * or to ERROR with the error text. Separately, a "REMOTE_PRODUCTS_DID_ARRIVE" broadcast switches
 * to the register module.
 */
package com.velmeren.UI.Modules.EZTeePro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.UI.Shared.Components.OnSingleClickListener;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class EZTeeProFragment extends ICFragment {
    /**
     * Exactly one state is active, and it decides which layouts invalidateView shows.
     */
    public enum State {
        DEFAULT,
        WAIT,
        ERROR
    }

    // region :: Instance Properties
    private State mState = State.DEFAULT;
    /**
     * Status and error texts keep their last values across state changes; they are only replaced,
     * never cleared.
     */
    private String mStatusString;
    private String mLastErrorString;

    // region :: UI Elements
    private LinearLayout mDefaultLayout;
    private TextView mStatusTextView;
    private ProgressBar mProgressBar;
    private LinearLayout mErrorLayout;
    private TextView mErrorTextView;
    // endregion

    // Inbound broadcast
    private BroadcastReceiver mEzTeeProductsDidArriveReceiver = new BroadcastReceiver() {
        // Activates the company's REGISTER module type once remote products have arrived.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Display the Register Module
            IntentBuilder.activateModule(com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.REGISTER)).broadcast();
        }
    };
    // endregion

    // region :: Properties
    public String getStatusString() {
        return mStatusString;
    }

    public String getLastErrorString() {
        return mLastErrorString;
    }

    public void setStatusString(String statusString) {
        mStatusString = statusString;
        invalidateView();
    }

    public void setLastErrorString(String lastErrorString) {
        mLastErrorString = lastErrorString;
        invalidateView();
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
        invalidateView();
    }
    // endregion

    // region :: View Methods
    private void invalidateView() {
        // Setters may run before onCreateView or after the view is destroyed, when the view fields
        // are null or stale. The guard skips redrawing, and onResume catches up.
        if(getView() == null) {
            return;
        }

        boolean showDefaultView = getState() == State.DEFAULT;
        boolean showProgressBar = getState() == State.WAIT;
        boolean showError = getState() == State.ERROR;

        // The default layout stays visible in both DEFAULT and WAIT; only ERROR hides it, and the
        // progress bar shows only in WAIT.
        mDefaultLayout.setVisibility((showDefaultView || showProgressBar) ? View.VISIBLE : View.GONE);
        mProgressBar.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
        mErrorLayout.setVisibility(showError ? View.VISIBLE : View.GONE);
        mStatusTextView.setText(getStatusString());
        mErrorTextView.setText(getLastErrorString());
    }
    // endregion

    // region :: Lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_eztee, container, false);

        mDefaultLayout = (LinearLayout) rootView.findViewById(R.id.defaultLayout);
        mStatusTextView = (TextView) rootView.findViewById(R.id.statusTextView);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mErrorLayout = (LinearLayout) rootView.findViewById(R.id.errorLayout);
        mErrorTextView = (TextView) rootView.findViewById(R.id.errorTextView);

        Button retryButton = (Button) rootView.findViewById(R.id.retryButton);
        // Retry restarts the whole connection attempt through showETN.
        retryButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showETN();
            }
        });

        return rootView;
    }

    @Override
    protected void observeBroadcasts(boolean shouldObserve) {
        // Only this one broadcast is registered here.
        BroadcastManager.observeBroadcast(shouldObserve, "REMOTE_PRODUCTS_DID_ARRIVE", mEzTeeProductsDidArriveReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies any state or texts set while the view was not shown.
        invalidateView();
    }
    // endregion

    // region :: Control Methods
    public void didAppear() {
        showETN();
    }

    private void showETN() {
        // Each setter redraws on its own, so a view shows WAIT briefly with the previous status
        // text before the connecting message replaces it.
        setState(State.WAIT);
        setStatusString(LocalizationManager.getString(R.string.connecting_ezteepro));
        // The callback's setters are safe to reach after the view is gone, because invalidateView
        // returns early then.
        EZLinksSyncManager.showETN(new Callback() {
            @Override
            public void onSuccess(Object result) {
                setStatusString(LocalizationManager.getString(R.string.please_wait_for_ezteepro_app));
                setState(State.DEFAULT);
            }

            @Override
            public void onError(Exception e) {
                String errorString = LocalizationManager.getString(R.string.failed_to_communicate_with_evim);
                // A null exception leaves only the localized message; otherwise ": " and the
                // exception message are appended.
                if(e != null) {
                    errorString += ": " + e.getMessage();
                }

                setLastErrorString(errorString);
                setState(State.ERROR);
            }
        });
    }
    // endregion
}
