/*
 * Shows the sync progress popup by building a navigation stack whose root is a
 * SyncScenarioFragment and placing that stack into the layout's navigation_container. The root's
 * navigation bar gets a close button on the left and a stop button on the right. Close dismisses
 * the popup. Stop only forwards to the callback given through setOnStopCallback, so stopping the
 * sync itself is up to whoever set that callback.
 */
package com.velmeren.UI.RootPage.Sync;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class SyncDialog extends PopupFragment implements SyncScenarioFragment.EventListener {
    public final static String TAG = "SYNC_DIALOG_TAG";

    private SyncScenarioFragment mSyncScenarioFragment;
    private NavigationFragment navigationFragment;
    /**
     * Read when the stop button is tapped, not when the button is built, so it may be set before
     * or after the view exists; if it is null the tap does nothing.
     */
    private Callback mOnStopCallback;

    public SyncDialog() {
    }

    public void setOnStopCallback(Callback onStopCallback) {
        mOnStopCallback = onStopCallback;
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        // Width is 600 density-independent pixels converted to pixels, e.g. 1200 px at density
        // 2.0, and height fills the window.
        window.setLayout((int) (600 * getActivity().getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.MATCH_PARENT);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_with_navigation_container, container, false);

        navigationFragment = new NavigationFragment();

        mSyncScenarioFragment = new SyncScenarioFragment();
        mSyncScenarioFragment.setListener(this);

        FontRobotoMediumGlyphButton closeButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        closeButton.setText(R.string.action_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button stopButton = new Button(getActivity(), null, R.attr.ic_theme_linkbutton_style);
        stopButton.setText(R.string.sync_stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnStopCallback != null) {
                    mOnStopCallback.onSuccess(null);
                }
            }
        });

        // The title and both buttons are set on the root fragment's navigation item before that
        // fragment is pushed onto the stack.
        mSyncScenarioFragment.getNavigationItem().setTitle(LocalizationManager.getString(R.string.root_sync));
        mSyncScenarioFragment.getNavigationItem().setLeftButton(closeButton);
        mSyncScenarioFragment.getNavigationItem().setRightButton(stopButton);

        // Pushed without animation, then the navigation fragment is committed into the container
        // through the child fragment manager, so it belongs to this dialog rather than to the
        // activity.
        navigationFragment.pushFragmentAnimated(mSyncScenarioFragment, false);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.navigation_container, navigationFragment)
                .commit();

        return rootView;
    }
}
