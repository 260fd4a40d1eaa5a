/*
 * Shows a dialog asking for a booking to be approved, with the approval form inside a navigation
 * fragment. The inner fragment reports an accept press back to this dialog, which passes the
 * booking to its own listener, if there is one, and then closes. The window is created without a
 * title bar and is sized to its content height when started.
 */
package com.velmeren.UI.Modules.Booking;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class BookingRequiresApprovalDialog extends ICDialogFragment implements BookingRequiresApprovalFragment.EventListener {
    private final BookingRequiresApprovalFragment bookingRequiresApprovalFragment = new BookingRequiresApprovalFragment();
    private EventListener listener;

    public EventListener getListener() {
        return listener;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before the window gets content, so this runs here,
        // before the view from onCreateView is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog window is shown only once started, so the height is set here, and the width
        // keeps its existing value.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_requires_approval_dialog, container, false);
        NavigationFragment navigationFragment = new NavigationFragment();
        FontRobotoMediumGlyphButton closeButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        bookingRequiresApprovalFragment.getNavigationItem().setTitle(R.string.booking_requires_approval);
        bookingRequiresApprovalFragment.getNavigationItem().setLeftButton(closeButton);
        bookingRequiresApprovalFragment.setListener(this);
        // The navigation fragment is committed into the container before the approval fragment is
        // pushed as its root without animation.
        getChildFragmentManager().beginTransaction().replace(R.id.requires_approval_navigation_container, navigationFragment).commit();

        navigationFragment.pushFragmentAnimated(bookingRequiresApprovalFragment, false);

        return view;
    }

    /**
     * Null-safe hand-off of the booking received from the inner fragment.
     */
    private void notifyListenerAcceptApprovalPressed(DBBooking booking) {
        if (getListener() != null) {
            getListener().onRequiresApprovalAcceptPressed(booking);
        }
    }

    @Override
    public void onAcceptApprovalPressed(DBBooking booking) {
        notifyListenerAcceptApprovalPressed(booking);
        dismiss();
    }

    public interface EventListener {
        void onRequiresApprovalAcceptPressed(DBBooking booking);
    }
}
