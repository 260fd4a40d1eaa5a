/*
 * Implements all three TabLayout tab callbacks as no-ops; being abstract, it can only be used
 * through a subclass.
 */
package com.velmeren.UI.Shared.Components.Listeners;

import com.google.android.material.tabs.TabLayout;

/**
 * Tab listener with empty callbacks, so callers override only the ones they need.
 */
public abstract class SimpleTabSelectedListener implements TabLayout.OnTabSelectedListener {
    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
