/*
 * Limits a pin-pad payment to EBT: the requested amount is replaced by the share the payment
 * method finds applicable to the order, and the payment device, when present, accepts only EBT
 * cards.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;

public class EbtPaymentFragment extends PinPadPaymentFragment {

    @Override
    public void setRequestedPaymentAmount(double amount) {
        // The caller's amount is ignored.
        amount = getPaymentMethod().getApplicableAmount(getOrder());
        super.setRequestedPaymentAmount(amount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        PaymentDevice device = getPaymentDevice();
        if(device != null) {
            device.setAllowedCardType(PaymentDeviceController.CardType.Ebt);
        }

        return view;
    }
}
