/*
 * Hosts an AppointmentFragment inside a NavigationFragment so an existing booking can be edited in
 * a popup, with the popup acting as that fragment's event listener. onCreateView pushes the
 * appointment fragment as the navigation root and installs it in the popup's container. Cancel
 * just dismisses. Done first checks the item values synchronously, then asks the fragment to
 * validate the booking; only when that callback runs does the popup save, broadcast a booking data
 * change, dismiss, and finally hand the booking to the optional change listener.
 */
package com.velmeren.UI.Modules.Register.Subpages.WalkIn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.New.AppointmentFragment;
import com.velmeren.UI.Modules.Booking.New.BaseNewBookingFragment;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class EditAppointmentPopup extends PopupFragment implements BaseNewBookingFragment.EventListener {
    @Override
    public void onAppointmentPriceChanged(double price, AppointmentFragment fragment) {
        // The title is rebuilt from the original title on every price change, so the price suffix
        // in parentheses replaces the previous one instead of piling up.
        String originalTitle = fragment.getNavigationItem().getOriginalTitle().toString();
        fragment.getNavigationItem().setTitle(originalTitle + String.format(" (%s)", Money.formatCurrency(price)));
    }

    @Override
    public void onCancelButtonPressed(BaseNewBookingFragment fragment) {
        dismiss();
    }

    @Override
    public void onDoneButtonPressed(final BaseNewBookingFragment fragment) {
        // A failed item check stops here, before the booking validation starts.
        if (!fragment.validateItemValues())
            return;

        // Saving and notifying happen only if validateBooking invokes this callback, and the
        // listener is told after onSave has already requested dismissal.
        fragment.validateBooking(new Runnable() {
            @Override
            public void run() {
                onSave(fragment);
                if (mOnAppointmentChangeListener != null) {
                    mOnAppointmentChangeListener.onAppointmentChanged(fragment.getBooking());
                }
            }
        });
    }

    /**
     * Intentionally empty, because onCreateView hides the book-more button.
     */
    @Override
    public void onBookMoreButtonPressed(BaseNewBookingFragment fragment) {

    }

    public interface OnAppointmentChangeListener {
        void onAppointmentChanged(DBBooking booking);
    }

    /**
     * Optional; when it is null, edits are saved without notifying anyone.
     */
    private OnAppointmentChangeListener mOnAppointmentChangeListener;

    public void setListener(OnAppointmentChangeListener listener) {
        mOnAppointmentChangeListener = listener;
    }

    /**
     * Created together with the popup, so setBooking can be called before the view exists.
     */
    private final AppointmentFragment mAppointmentFragment = new AppointmentFragment();
    private final NavigationFragment mNavigationFragment = new NavigationFragment();

    @Override
    protected float getDisplayHeightPercent() {
        // The popup takes 90% of the display height.
        return 0.9f;
    }

    public void setBooking(DBBooking booking) {
        mAppointmentFragment.setBooking(booking);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mNavigationFragment.pushFragmentAnimated(mAppointmentFragment, false);
        mAppointmentFragment.setListener(this);
        mAppointmentFragment.setShowBookMore(false);

        mAppointmentFragment.getNavigationItem().setTitle(R.string.edit_appointment);
        // Puts the navigation stack into R.id.container, which must exist in the view built by the
        // superclass.
        getChildFragmentManager().beginTransaction().replace(R.id.container, mNavigationFragment).commit();
        return v;
    }

    /**
     * Order matters: the changes are saved before the DBBooking change broadcast so receivers
     * reload saved data, then the popup closes.
     */
    public void onSave(BaseNewBookingFragment fragment) {
        fragment.saveChanges();
        IntentBuilder.dataDidChange(DBBooking.class).broadcast();
        dismiss();
    }
}
