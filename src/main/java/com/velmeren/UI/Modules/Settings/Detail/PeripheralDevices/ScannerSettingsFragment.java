/*
 * Shows the barcode scanner registered in Settings and lets the user open the registration dialog
 * or delete the registration. When the dialog reports a device, its name and descriptor are
 * registered through KeyEventScanner and the view is refreshed from Settings. Changes take effect
 * at once, so saving has nothing to write.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.os.Bundle;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.Devices.KeyEventScanner;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;

public class ScannerSettingsFragment extends SettingsSubPageFragment implements RegisterScannerFragment.EventListener {
    private TextViewFormItem mDeviceNameItem;
    private TextViewFormItem mDeviceDescriptorItem;
    private ViewGroup mDeviceFieldsViewGroup;

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    @Override
    protected boolean onSave() {
        // Always succeeds, since registration and deletion are applied as soon as they happen.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_scanner_settings, container, false);
        Button showRegisterScannerDialogButton = (Button)fragmentView.findViewById(R.id.show_register_scanner_dialog);
        Button deleteButton = (Button)fragmentView.findViewById(R.id.delete_button);

        mDeviceNameItem = (TextViewFormItem)fragmentView.findViewById(R.id.device_name_item);
        mDeviceDescriptorItem = (TextViewFormItem)fragmentView.findViewById(R.id.device_descriptor_item);
        mDeviceFieldsViewGroup = (ViewGroup)fragmentView.findViewById(R.id.device_fields);

        showRegisterScannerDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegisterScannerDialog dialog = new RegisterScannerDialog();
                dialog.setListener(ScannerSettingsFragment.this);
                dialog.show(getFragmentManager(), "registerScannerDialog");
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyEventScanner.unregisterInputDevice();
                invalidateView();
            }
        });

        // Removes the right navigation button.
        getNavigationItem().setRightButton(null);

        // Called only after the items are bound, because invalidateView uses them.
        invalidateView();

        return fragmentView;
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        String descriptor = Settings.getString("KES_DEVICE_DESCRIPTOR_KEY");
        // The descriptor decides visibility, and without one the device fields are hidden.
        mDeviceFieldsViewGroup.setVisibility(descriptor == null ? View.GONE : View.VISIBLE);
        mDeviceNameItem.setValue(Settings.getString("KES_DEVICE_NAME_KEY"));
        mDeviceDescriptorItem.setValue(descriptor);
    }

    @Override
    public void onInputDeviceRegistered(InputDevice inputDevice) {
        // The device's name and descriptor are put into the items first, then read back from them
        // for registration.
        mDeviceNameItem.setValue(inputDevice.getName());
        mDeviceDescriptorItem.setValue(inputDevice.getDescriptor());
        KeyEventScanner.registerInputDevice(mDeviceNameItem.getValue(), mDeviceDescriptorItem.getValue());
        invalidateView();
    }

    @Override
    public void doNotRemindButtonPressed() {
    }
}
