/*
 * Hosts EZTeeProFragment inside a NavigationFragment whose navigation bar is hidden. The view is
 * inflated once and cached in the inherited field, so later calls skip the fragment transaction.
 * Each activation with a live view asks EZTeeProFragment to start a new connection attempt.
 */
package com.velmeren.UI.Modules.EZTeePro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class EZTeeProModuleFragment extends ModuleDetailFragment {
    // region :: Instance Properties
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    private final EZTeeProFragment mEZTeeProFragment = new EZTeeProFragment();
    // endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view keeps the navigation stack from being rebuilt and the child
        // fragment from being pushed twice.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_eztee_module, container, false);

        getFragmentManager().beginTransaction()
                .replace(R.id.content_container, mNavigationFragment)
                .commit();

        // Both calls pass false for animation, so the child fragment appears immediately without a
        // visible navigation bar.
        mNavigationFragment.setNavigationBarHiddenAnimated(true, false);
        mNavigationFragment.pushFragmentAnimated(mEZTeeProFragment, false);

        return view;
    }

    @Override
    public void onActivated() {
        super.onActivated();

        // Before the view exists, activation does nothing.
        if(getView() != null) {
            mEZTeeProFragment.didAppear();
        }
    }
}
