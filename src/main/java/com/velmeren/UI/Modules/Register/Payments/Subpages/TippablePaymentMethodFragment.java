/*
 * Payment page for methods that need only a tip step before paying on the default payment device.
 * Setup turns off manual input and prompts for tips, and onTipsReceived then builds and hands over
 * the payment. Leaving the view while in Wait disconnects the default device.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.view.View;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.isskit.Helpers.Callback;

public class TippablePaymentMethodFragment extends BaseProcessingPaymentFragment {
    @Override
    protected void performAdditionalSetup(View view) {
        setInputSupported(false);

        // If this prompt reports an error, the overload without a callback is called as a
        // fallback.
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
    public void onDestroyView() {
        if (getState() == State.Wait) {
            PaymentDevice device = DeviceManager.getDefaultPaymentDevice();
            if (device != null) {
                device.disconnect();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void processPayment() {
        DBPayment payment = preparePayment(getFullPaymentAmount());

        // For cash, the amount due including the tip is compared with what was tendered. For
        // example, 20.00 tendered against 17.50 due stores 17.50 paid with 2.50 change, while
        // 15.00 tendered stores 15.00 paid and 17.50 requested.
        if (payment.paymentMethodId.intValue() == PaymentMethod.Type.Cash.getId()) {
            double restToPay = Money.add(getRestToPay(), getTipAmount());
            double tendered = getRequestedPaymentAmount();

            if (tendered > restToPay) {
                payment.paymentAmount = restToPay;
                payment.setChange(Money.subtract(tendered, restToPay));

            } else {
                payment.paymentAmount = tendered;
                payment.requestedAmount = restToPay;
            }
        }

        onPaymentPrepared(payment);
    }

    @Override
    protected void onWaitingForTips() {
        setState(State.Wait);
    }

    @Override
    protected void onTipsReceived(double tipAmount) {
        super.onTipsReceived(tipAmount);
        processPayment();
    }

    @Override
    public KeyInputReadyFrameLayout getKeyInputHandler() {
        // Returning null gives no key input handler, matching the input turned off in setup.
        return null;
    }
}
