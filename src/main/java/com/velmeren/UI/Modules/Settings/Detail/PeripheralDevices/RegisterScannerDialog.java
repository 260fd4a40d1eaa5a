/*
 * Popup that hosts a RegisterScannerFragment inside a navigation container, with a close button on
 * the left. The fragment is created once in the constructor. setListener wraps the caller's
 * listener so that, after either callback is forwarded, the dialog dismisses itself.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.os.Bundle;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class RegisterScannerDialog extends PopupFragment {

    /**
     * Created in the constructor so that setListener can be called before the dialog is shown.
     */
    private final RegisterScannerFragment mRegisterScannerFragment;

    public RegisterScannerDialog() {
        mRegisterScannerFragment = new RegisterScannerFragment();

        setCancelable(true);
    }

    /**
     * Returns the wrapping listener installed by setListener, not the one the caller passed in.
     */
    public RegisterScannerFragment.EventListener getListener() {
        return mRegisterScannerFragment.getListener();
    }

    public void setListener(final RegisterScannerFragment.EventListener listener) {
        mRegisterScannerFragment.setListener(new RegisterScannerFragment.EventListener() {
            @Override
            public void onInputDeviceRegistered(InputDevice inputDevice) {
                // The caller is notified first, then the dialog closes.
                listener.onInputDeviceRegistered(inputDevice);
                RegisterScannerDialog.this.dismiss();
            }

            @Override
            public void doNotRemindButtonPressed() {
                listener.doNotRemindButtonPressed();
                RegisterScannerDialog.this.dismiss();
            }
        });
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        float density = getActivity().getResources().getDisplayMetrics().density;
        // The width is 600 density-independent pixels, so a density of 2.0 gives 1200 px; the
        // height wraps the content.
        window.setLayout((int)(density * 600), ViewGroup.LayoutParams.WRAP_CONTENT);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_dialog_with_navigation_container, container, false);

        NavigationFragment navigationFragment = new NavigationFragment();
        // The navigation container is a child fragment, and the scanner page is pushed onto it
        // below as its first page.
        getChildFragmentManager().beginTransaction().replace(R.id.navigation_container, navigationFragment).commit();

        mRegisterScannerFragment.getNavigationItem().setTitle(R.string.register_barcode_scanner);

        FontRobotoMediumGlyphButton closeButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegisterScannerDialog.this.dismiss();
            }
        });
        mRegisterScannerFragment.getNavigationItem().setLeftButton(closeButton);

        navigationFragment.pushFragmentAnimated(mRegisterScannerFragment, false);

        return fragmentView;
    }
}
