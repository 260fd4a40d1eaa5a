/*
 * Hosts one settings fragment inside a NavigationFragment placed in this fragment's child fragment
 * manager. Focus clearing from the parent is passed to that wrapped fragment.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class FeaturesPageContainer extends SettingsSubPageFragment {

    private final ICFragment mInitialFragment;

    /**
     * The fragment to wrap is fixed at construction and reused each time the view is created.
     */
    FeaturesPageContainer(ICFragment initialFragment) {
        this.mInitialFragment = initialFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_navigation_container, container, false);

        FragmentManager fragmentManager = getChildFragmentManager();

        NavigationFragment navigationFragment = new NavigationFragment();
        // The initial fragment is pushed without animation before the navigation fragment is
        // committed into the container.
        navigationFragment.pushFragmentAnimated(mInitialFragment, false);
        fragmentManager.beginTransaction().replace(R.id.navigation_container, navigationFragment).commit();

        return rootView;
    }

    @Override
    public void clearFocus() {
        mInitialFragment.clearFocus();
    }
}
