/*
 * Gift card screen that asks for tips during setup, uses the default payment device, and shows the
 * Tips state as busy.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.view.View;

import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class GiftCardPaymentFragment extends GiftCardBasedPaymentFragment {

    @Override
    protected void performAdditionalSetup(View view) {
        // If the first tip prompt reports an error, the callback retries with the plain
        // promptForTips overload.
        promptForTips(new Callback<Object>() {
            @Override
            public void onError(Exception e) {
                promptForTips();
            }
        });
    }

    @Override
    protected PaymentDevice getPaymentDevice() {
        return DeviceManager.getDefaultPaymentDevice();
    }

    @Override
    protected void onWaitingForTips() {
        setState(State.Tips);
    }

    @Override
    protected void onTipsReceived(double tipAmount) {
        super.onTipsReceived(tipAmount);
        setState(State.Default);
    }

    @Override
    protected void reportError(String errorMessage) {
        // The match ignores case. A message containing LOAD NOT ALLOWED is replaced with a
        // localized wrong-account-type message; any other message, or null, passes through
        // unchanged.
        if (errorMessage != null && errorMessage.toUpperCase().contains("LOAD NOT ALLOWED")) {
            errorMessage = LocalizationManager.getString(R.string.wrong_account_type_gift_card);
        }
        super.reportError(errorMessage);
    }
}
