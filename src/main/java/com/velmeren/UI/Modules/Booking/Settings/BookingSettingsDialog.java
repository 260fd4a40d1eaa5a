/*
 * Shows BookingSettingsFragment inside a title-less dialog, wrapped in a navigation container
 * whose bar carries a Close button. The getter exposes the same fragment instance that is pushed,
 * so callers can reach it before or after the dialog is shown.
 */
package com.velmeren.UI.Modules.Booking.Settings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

/**
 * Dialog for booking settings
 */
public class BookingSettingsDialog extends ICDialogFragment {
    /**
     * Created with the dialog and reused by every onCreateView call.
     */
    private final BookingSettingsFragment mBookingSettingsFragment = new BookingSettingsFragment();

    public BookingSettingsFragment getBookingSettingsFragment() {
        return mBookingSettingsFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // Android requires window features to be requested before content is added, which is why
        // this is done here, ahead of onCreateView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_booking_settings_dialog, container, false);

        // A fresh navigation fragment is made on every view creation, while the settings fragment
        // itself is kept.
        NavigationFragment navigationFragment = new NavigationFragment();

        MaterialGlyphButton closeButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_closebutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mBookingSettingsFragment.getNavigationItem().setTitle(R.string.booking_additional_settings);
        mBookingSettingsFragment.getNavigationItem().setLeftButton(closeButton);

        // commit is asynchronous, so pushing the settings fragment right after still happens
        // before the container is attached.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.setting_navigation_container, navigationFragment)
                .commit();

        navigationFragment.pushFragmentAnimated(mBookingSettingsFragment, false);
        return result;
    }
}
