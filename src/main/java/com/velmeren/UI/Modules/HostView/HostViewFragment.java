/*
 * Module page that hosts a single TableLayoutFragment in its content container. It refreshes the
 * tables on every resume and whenever page info carries an "order" key.
 */
package com.velmeren.UI.Modules.HostView;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Modules.HostView.Subpages.TableLayoutFragment;
import com.velmeren.UI.Modules.ModuleDetailFragment;

import java.util.Map;

public class HostViewFragment extends ModuleDetailFragment {
    /**
     * A single instance is kept for the fragment's lifetime and is re-added only when the layout
     * is first inflated.
     */
    private final TableLayoutFragment mTablesFragment = new TableLayoutFragment();
    @Override
    public void onResume() {
        super.onResume();
        mTablesFragment.invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the kept view also skips adding the table fragment again.
        if (view != null) {
            // Prevent view from inflating every time after is has been created
            return view;
        }
        view = inflater.inflate(R.layout.fragment_host_view, container, false);

        // Uses the parent fragment manager, not a child manager.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_container, mTablesFragment)
                .commit();

        return view;
    }

    @Override
    public void processInfoForPage(Map<String, Object> params) {
        // Only the presence of "order" matters; its value is ignored.
        if (params.containsKey("order")) {
            mTablesFragment.invalidateView();
        }
    }
}
