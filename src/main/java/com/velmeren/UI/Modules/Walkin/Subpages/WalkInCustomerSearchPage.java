/*
 * Runs the walk-in search step, where a visitor enters a phone number. A phone-formatting text
 * watcher reports every edit to setPhoneNumberEntered. That method waits until
 * DBOrderSmsReceipt.checkPhone accepts the number, then clears the field and hides the keyboard.
 * It then hands the formatted number to the listener. The new-customer button resets the entry and
 * tells the listener to start a new record.
 */
package com.velmeren.UI.Modules.Walkin.Subpages;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.R;
import com.velmeren.UI.Modules.Walkin.WalkInBasePageFragment;

import java.util.Objects;

public class WalkInCustomerSearchPage extends WalkInBasePageFragment {

    private EditText mSearchEditText;
    private Button mNewCustomerButton;
    /**
     * Last text seen by the watcher; a repeat of the same value is ignored.
     */
    private String mPhoneNumberEntered;


    private String getPhoneNumberEntered() {
        return mPhoneNumberEntered;
    }

    private void setPhoneNumberEntered(String phoneNumberEntered) {
        // Objects.equals treats two nulls as equal, so a repeated null or the same string does
        // nothing.
        if (Objects.equals(this.mPhoneNumberEntered, phoneNumberEntered)) {
            return;
        }

        this.mPhoneNumberEntered = phoneNumberEntered;
        // Null and "" both clear the field; the new-customer button uses null to reset it.
        if (TextUtils.isEmpty(this.mPhoneNumberEntered)) {
            this.clearPhoneNumber();
            return;
        }

        String formattedNumber = DBOrderSmsReceipt.checkPhone(this.mPhoneNumberEntered);
        // A null result means the text is not yet a number checkPhone accepts, so the typed text
        // is kept and typing goes on.
        if (formattedNumber == null) {
            return;
        }

        Log.v("Walk-In search by phone", formattedNumber);

        // The field is cleared once a search starts, while mPhoneNumberEntered keeps the accepted
        // text.
        this.clearPhoneNumber();
        this.hideKeyboard();

        if (getListener() != null) {
            getListener().onSearchByPhoneNumbedStarted(formattedNumber);
        }
    }


    private PhoneNumberFormattingTextWatcher mPhoneNumberFormattingTextWatcher = new PhoneNumberFormattingTextWatcher() {

        @Override
        public synchronized void afterTextChanged(Editable s) {
            // The base watcher formats the number in place first, so the formatted text is what
            // gets checked.
            super.afterTextChanged(s);
            setPhoneNumberEntered(s.toString());
        }
    };

    private void clearPhoneNumber() {
        // The watcher is detached around setText so that clearing does not call back into
        // setPhoneNumberEntered.
        mSearchEditText.removeTextChangedListener(mPhoneNumberFormattingTextWatcher);
        mSearchEditText.setText("");
        mSearchEditText.addTextChangedListener(mPhoneNumberFormattingTextWatcher);
    }

    private View.OnClickListener mNewCustomerButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setPhoneNumberEntered(null);

            if (getListener() != null) {
                getListener().onNewCustomerButtonPressed();
            }
        }
    };

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walk_in_customer_search, container, false);
        mSearchEditText = (EditText) view.findViewById(R.id.searchEditText);
        mNewCustomerButton = (Button) view.findViewById(R.id.newCustomerButton);

        mSearchEditText.addTextChangedListener(mPhoneNumberFormattingTextWatcher);
        mNewCustomerButton.setOnClickListener(mNewCustomerButtonOnClickListener);

        return view;
    }

    @Override
    public WalkInCustomerSearchPage.EventListener getListener() {
        // The cast needs the host's listener to implement this page's EventListener.
        return (WalkInCustomerSearchPage.EventListener) super.getListener();
    }

    public interface EventListener extends WalkInBasePageFragment.EventListener {
        void onSearchByPhoneNumbedStarted(String cellPhone);
        void onNewCustomerButtonPressed();
        void onTermsButtonPressed();
    }
}
