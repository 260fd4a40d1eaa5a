/*
 * Shows the waitlist list full height inside a navigation stack, with a cancel button in the bar.
 * The dialog registers itself as the list fragment's listener. When a booking is picked, it
 * forwards that booking to its own EventListener and then dismisses. The list fragment is created
 * with the dialog and reused by onCreateView.
 */
package com.velmeren.UI.Modules.Booking.Waitlist;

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

public class BookingWaitlistDialog extends ICDialogFragment
        implements BookingWailtlistListFragment.EventListener
{
    /**
     * Created once per dialog instance; onCreateView configures and pushes this same fragment.
     */
    private final BookingWailtlistListFragment bookingWailtlistFragment = new BookingWailtlistListFragment();

    public interface EventListener
    {
        void onWaitlistBookingSelected(DBBooking waitlistBooking);
    }

    private EventListener mListener;

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public BookingWaitlistDialog()
    {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window.requestFeature has to run before content is set; the navigation bar title
        // replaces the platform title.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The window exists by onStart, so the height is forced to MATCH_PARENT here; the width is
        // left as the theme sets it.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_booking_waitlist_dialog, container, false);

        NavigationFragment navigationFragment = new NavigationFragment();
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null,
                R.attr.ic_theme_cancelbutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        bookingWailtlistFragment.getNavigationItem().setTitle(R.string.booking_waitlist);
        bookingWailtlistFragment.getNavigationItem().setLeftButton(cancelButton);
        // Selections from the list return through onBookingSelected below.
        bookingWailtlistFragment.setListener(this);

        // The navigation host replaces the contents of waitlist_navigation_container, and the list
        // is then pushed onto it without animation.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.waitlist_navigation_container, navigationFragment)
                .commit();

        navigationFragment.pushFragmentAnimated(bookingWailtlistFragment, false);

        return rootView;
    }

    /**
     * With no listener set, the selection is dropped.
     */
    private void notifyListenerWaitlistSelected(DBBooking selectedBooking)
    {
        if(getListener() != null)
        {
            getListener().onWaitlistBookingSelected(selectedBooking);
        }
    }

    // BookingWailtlistListFragment.EventListener
    @Override
    public void onBookingSelected(DBBooking selectedBooking)
    {
        // The listener is told before dismissal, the reverse of the order in
        // BookingTransferDialog.
        notifyListenerWaitlistSelected(selectedBooking);
        dismiss();
    }
}
