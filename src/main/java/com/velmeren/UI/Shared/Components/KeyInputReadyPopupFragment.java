/*
 * Popup whose layout wraps its content in a KeyInputReadyFrameLayout. Subclasses reach it through
 * getKeyInputHandler to attach a key listener and turn handling on.
 */
package com.velmeren.UI.Shared.Components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;

public class KeyInputReadyPopupFragment extends PopupFragment {
    private KeyInputReadyFrameLayout mKeyInputReadyContainer;

    /**
     * Null until onCreateView has run.
     */
    protected KeyInputReadyFrameLayout getKeyInputHandler() {
        return mKeyInputReadyContainer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_container_key_input_ready, container, false);
        mKeyInputReadyContainer = (KeyInputReadyFrameLayout) view.findViewById(R.id.root_container);
        return view;
    }
}
