/*
 * Hosts the customer display fragment as the content of a presentation fragment, building a fresh
 * CustomerDisplayFragment each time the view is made.
 */
package com.velmeren.UI.Modules.CustomerDisplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.commonsware.cwac.preso.PresentationFragment;

/**
 * Shows the customer display screen on the register's external display, while the register
 * itself keeps its own screen.
 */
public class CustomerDisplayPresentation extends PresentationFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        // A generated id gives the child transaction a container, and the child fragment manager
        // keeps the inner fragment tied to this one.
        view.setId(View.generateViewId());

        getChildFragmentManager()
                .beginTransaction()
                .replace(view.getId(), new CustomerDisplayFragment())
                .commit();

        return view;
    }
}
