/*
 * Asks the self ordering customer for an order reference on a checkout page. The text is
 * upper-cased and checked when the hardware Enter key or the keyboard Done action fires. Empty
 * input shakes the field; otherwise the keyboard hides and the reference goes to the listener
 * once, after which the listener is cleared. setListener also hands the same listener to the
 * attached SelfOrderingSubPage.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.velmeren.R;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingSubPage;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class SelfOrderingTableNumberFragment extends ICFragment {

    private final SelfOrderingSubPage mSubPage = new SelfOrderingSubPage();

    private ClearableEditText mOrderReferenceEditText;

    public String getOrderReference() {
        // Before the view exists this returns an empty string; typed "t12" comes back as "T12"
        // through the default locale.
        return (mOrderReferenceEditText == null) ? "" : mOrderReferenceEditText.getText().toString().toUpperCase();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_so_table_number, container, false);

        mSubPage.init(view);

        mOrderReferenceEditText = view.findViewById(R.id.order_reference_text_view);
        mOrderReferenceEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every key event with the Enter code submits, so the down and up events of one
                // press both call onReferenceEntered; clearing the listener after the first
                // success keeps a second notification from being sent.
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    onReferenceEntered();
                    return true;
                }

                return false;
            }
        });

        mOrderReferenceEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onReferenceEntered();
                }

                // Returning true consumes every editor action, not only Done.
                return true;
            }
        });

        return view;
    }

    private void onReferenceEntered() {
        String reference = getOrderReference();

        if (TextUtils.isEmpty(reference)) {
            mOrderReferenceEditText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
            return;
        }

        hideKeyboard();

        if (getListener() != null) {
            getListener().onOrderReferenceEntered(reference);
            // After this, further submissions only hide the keyboard, and the sub page also loses
            // its listener through setListener(null).
            setListener(null);
        }
    }

    @Override
    public void setListener(ICFragment.EventListener listener) {
        super.setListener(listener);
        // A listener that does not implement SelfOrderingSubPage.EventListener throws
        // ClassCastException here; null passes the cast.
        mSubPage.setListener((SelfOrderingSubPage.EventListener) listener);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public interface EventListener extends SelfOrderingSubPage.EventListener {
        void onOrderReferenceEntered(String orderReference);
    }
}
