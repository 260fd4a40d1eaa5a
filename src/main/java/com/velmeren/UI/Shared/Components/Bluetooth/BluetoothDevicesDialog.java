/*
 * Hosts Bluetooth device discovery in a dialog. The dialog builds a navigation container and
 * pushes a BluetoothDevicesFragment into it, with a localized title, a cancel button and a refresh
 * button, and registers itself as that fragment's listener. When the user picks a device, the
 * fragment calls onDeviceSelected, which passes the device to the callback given to
 * setOnDeviceSelectedCallback and closes the dialog. Set the callback before a device can be
 * picked, because a pick made without one is ignored and leaves the dialog open.
 */
package com.velmeren.UI.Shared.Components.Bluetooth;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class BluetoothDevicesDialog extends ICDialogFragment implements BluetoothDevicesFragment.EventListener {
    private NavigationFragment navigationFragment;

    private BluetoothDevicesFragment mBluetoothDevicesFragment;
    private Callback mOnDeviceSelectedCallback;
    private TextView mTextView;
    private ImageView mImageView;
    private TextView mTitleTextView;
    private TextView mVersionTextView;

    public void setOnDeviceSelectedCallback(Callback onDeviceSelectedCallback) {
        mOnDeviceSelectedCallback = onDeviceSelectedCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        if (window == null) {
            return null;
        }

        // The title feature must be requested before content is attached, so that no platform
        // title bar appears above the navigation title.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The width is 600 density-independent pixels: at density 2.0 this is 1200 px, while the
        // height fills the screen.
        float density = getActivity().getResources().getDisplayMetrics().density;
        int width = (int) (600 * density);

        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }

        window.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_container, container, false);

        // Both fragments are created anew each time the view is built, and the dialog listens to
        // the device fragment so that taps reach onDeviceSelected.
        navigationFragment = new NavigationFragment();
        mBluetoothDevicesFragment = new BluetoothDevicesFragment();
        mBluetoothDevicesFragment.setListener(this);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        MaterialGlyphButton refreshButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_refreshbutton_style);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startDiscovery stops any running scan and clears the list before it searches
                // again.
                mBluetoothDevicesFragment.startDiscovery();
            }
        });

        String choose_bluetooth_device = LocalizationManager.getString(R.string.choose_bluetooth_device);
        mBluetoothDevicesFragment.getNavigationItem().setTitle(choose_bluetooth_device);
        mBluetoothDevicesFragment.getNavigationItem().setLeftButton(cancelButton);
        mBluetoothDevicesFragment.getNavigationItem().setRightButton(refreshButton);

        // The list is pushed without animation so it is already showing when the dialog opens, and
        // the navigation fragment is then placed into the inflated container.
        navigationFragment.pushFragmentAnimated(mBluetoothDevicesFragment, false);

        getChildFragmentManager().beginTransaction().replace(R.id.navigation_container, navigationFragment).commit();
        return view;
    }

    @Override
    public void onDeviceSelected(BluetoothDevice device) {
        // A device is delivered only when a callback exists, and only then is the dialog
        // dismissed.
        if (mOnDeviceSelectedCallback != null) {
            mOnDeviceSelectedCallback.onSuccess(device);
            this.dismiss();
        }
    }
}
