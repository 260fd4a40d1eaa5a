/*
 * Collects a phone number for the loyalty lookup. Every edit is formatted and checked with
 * DBOrderSmsReceipt.checkPhone. Once a number passes, the field is cleared, the keyboard hidden
 * and the number reported through onPhoneNumberEntered, while the cancel button reports
 * onLoyaltyCanceled.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.R;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingSubPage;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class SelfOrderingLoyaltyFragment extends ICFragment {
    public interface EventListener extends SelfOrderingSubPage.EventListener {
        void onPhoneNumberEntered(String phoneNumber);

        void onLoyaltyCanceled();
    }

    /**
     * Shared sub-page controls, bound to the view and given the listener.
     */
    private SelfOrderingSubPage mSubPage = new SelfOrderingSubPage();

    private ClearableEditText mPhoneEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_so_loyalty, container, false);
        mSubPage.init(rootView);

        rootView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onLoyaltyCanceled();
                }
            }
        });

        mPhoneEditText = ((ClearableEditText) rootView.findViewById(R.id.phone_edit_text));
        mPhoneEditText.addTextChangedListener(mPhoneNumberFormattingTextWatcher);

        return rootView;
    }

    @Override
    public void setListener(ICFragment.EventListener listener) {
        super.setListener(listener);
        // The listener must also implement SelfOrderingSubPage.EventListener, or the cast throws.
        mSubPage.setListener((SelfOrderingSubPage.EventListener) listener);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    private void setPhoneNumberEntered(String phoneNumber) {
        // Input that checkPhone rejects comes back null and stays in the field for further typing,
        // so nothing is reported until it passes.
        phoneNumber = DBOrderSmsReceipt.checkPhone(phoneNumber);
        if (phoneNumber == null) {
            return;
        }

        // The accepted number is removed from the field before the listener moves checkout on.
        mPhoneEditText.getText().clear();
        hideKeyboard();

        if (getListener() != null) {
            getListener().onPhoneNumberEntered(phoneNumber);
        }
    }

    private PhoneNumberFormattingTextWatcher mPhoneNumberFormattingTextWatcher
            = new PhoneNumberFormattingTextWatcher() {
        @Override
        public synchronized void afterTextChanged(Editable editable) {
            // The base watcher formats the text first, so the check runs on the formatted result
            // after every change.
            super.afterTextChanged(editable);
            setPhoneNumberEntered(editable.toString());
        }
    };
}
