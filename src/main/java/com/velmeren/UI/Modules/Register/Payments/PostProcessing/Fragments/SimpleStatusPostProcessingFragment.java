/*
 * Shows a single status string in a view inflated from the fragment_void_loyalty layout.
 * setStatusText only stores the text. It reaches the screen in onResume, or when invalidateView is
 * called while the view exists.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;

public class SimpleStatusPostProcessingFragment extends PaymentMethodPageFragment {

    private TextView mStatusTextView;

    private String mStatusText;

    public String getStatusText() {
        return mStatusText;
    }

    public void setStatusText(String text) {
        mStatusText = text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_void_loyalty, container, false);
        mStatusTextView = (TextView)contentView.findViewById(R.id.statusTextView);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateView();
    }

    public void invalidateView() {
        // Before onCreateView has run there is no view, so a call here does nothing and the stored
        // text is shown later by onResume.
        if (getView() == null) { return; }
        mStatusTextView.setText(getStatusText());
    }
}
