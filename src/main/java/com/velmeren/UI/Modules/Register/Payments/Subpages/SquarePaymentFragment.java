/*
 * Reuses the pin-pad payment page for the Square reader: after the parent builds the view, the
 * device status indicator becomes clickable and opens the Square reader settings. The page is
 * bound to the device manager's fallback payment device.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Devices.Square.SquarePaymentDevice;
import com.velmeren.Helpers.DeviceManager;

public class SquarePaymentFragment extends PinPadPaymentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mDeviceStatusIndicator.setClickable(true);
        mDeviceStatusIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing unless the page reports the Error state.
                if (getState() == State.Error) {
                    SquarePaymentDevice.startReaderSettingsActivity(getActivity());
                }
            }
        });
        setPaymentDevice(DeviceManager.getFallbackPaymentDevice());
        return view;
    }
}
