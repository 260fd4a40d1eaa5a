/*
 * Hosts the appointment cancellation form in a dialog and relays its result. The dialog registers
 * itself as listener on its inner fragment, gives it the booking and a close button, and shows it
 * inside a navigation fragment. When the inner fragment reports a cancellation, the dialog
 * forwards it to its own listener and closes.
 */
package com.velmeren.UI.Modules.Booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class BookingCancelAppointmentDialog extends ICDialogFragment implements BookingCancelAppointmentFragment.EventListener {

    /**
     * Same callback shape as the inner fragment's listener, so the dialog can pass the arguments
     * through unchanged.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onCanceledAppointment(DBBooking booking, DBBooking.BookingStatus status, String reason);
    }

    /**
     * Must be set before the view is created, because onCreateView copies it into the inner
     * fragment only once.
     */
    DBBooking booking;

    private final BookingCancelAppointmentFragment mInitialFragment = new BookingCancelAppointmentFragment();
    private EventListener mListener;

    public void setBooking(DBBooking booking){
        this.booking = booking;
    }

    public DBBooking getBooking(){
        return this.booking;
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        this.mListener = listener;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_container, container, false);

        NavigationFragment navigationFragment = new NavigationFragment();
        MaterialGlyphButton closeButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_closebutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The dialog receives the inner fragment's callback so it can dismiss itself after
        // forwarding.
        mInitialFragment.setListener(this);

        mInitialFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mInitialFragment.getNavigationItem().setTitle(R.string.booking_action_cancel);
        mInitialFragment.getNavigationItem().setLeftButton(closeButton);
        mInitialFragment.setBooking(getBooking());
        navigationFragment.pushFragmentAnimated(mInitialFragment,false);

        getChildFragmentManager().beginTransaction().replace(R.id.container, navigationFragment).commit();

        return view;
    }

    @Override
    public void onCanceledAppointment(DBBooking booking, DBBooking.BookingStatus status, String reason) {
        // Without a listener the callback is dropped and the dialog stays open, and only the close
        // button dismisses it then.
        if( mListener != null ){
            mListener.onCanceledAppointment(booking, status, reason);
            dismiss();
        }
    }
}
