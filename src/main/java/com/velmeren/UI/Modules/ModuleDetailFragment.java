/*
 * Base fragment for module screens: it shows the module's description text, hides system
 * navigation UI when resumed and updates the device bars again when paused. The first resume
 * across all instances runs initialize, and every resume then calls onActivated.
 */
package com.velmeren.UI.Modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Map;

public class ModuleDetailFragment extends ICFragment {

    /**
     * Static, so it is shared by all instances and subclasses; once any fragment sets it,
     * initialize is skipped on every later resume.
     */
    private static boolean sIsInitialized = false;

    public Module module;
    public View view;

    protected int getCheckUiVisibilityFlag() {
        return ICDevice.hideNavigationUiCheckFlags();
    }

    protected int getActiveFragmentUiVisibility() {
        return ICDevice.hideNavigationUiFlags();
    }

    protected static boolean isInitialized() {
        return sIsInitialized;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_module_detail, container, false);
        if (this.module != null) {
            ((TextView) view.findViewById(R.id.module_detail)).setText(this.module.getDescriptionKey());
        }
        return view;
    }

    /**
     * Empty hooks for subclasses to override.
     */
    public void processInfoForPage(Map<String, Object> info) {

    }

    public void onModuleReset() {

    }

    /**
     * Clears only the public view field; the layout inflated in onCreateView is held in a local
     * variable, not in this field.
     */
    public void onBackPressed() {
        // release objects
        this.view = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        ICDevice.showDeviceBars(
                this.getView(),
                getActiveFragmentUiVisibility(),
                false,
                true,
                false,
                getCheckUiVisibilityFlag());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isInitialized()) {
            initialize();
        }

        onActivated();
    }

    /**
     * A subclass that overrides this must call super, or the flag stays false and initialize runs
     * again on each resume.
     */
    protected void initialize() {
        sIsInitialized = true;
    }

    public void onActivated() {
        hideKeyboard();
        ICDevice.showDeviceBars(
                this.getView(),
                getActiveFragmentUiVisibility(),
                true,
                true,
                true,
                getCheckUiVisibilityFlag());
    }
}
