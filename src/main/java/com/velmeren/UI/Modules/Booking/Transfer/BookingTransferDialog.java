/*
 * Shows a dialog that hosts a navigation stack holding a form for moving appointments from one
 * employee to another, with a close button on the left and a done button on the right of its bar.
 * The form fragment is created together with the dialog and exposed through getTransferFragment,
 * so a caller can set its source employee and date on the same instance the dialog later shows.
 * When done is pressed, the form is validated. If it passes, the dialog dismisses itself and then
 * hands the source and destination employees to the registered EventListener.
 */
package com.velmeren.UI.Modules.Booking.Transfer;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class BookingTransferDialog extends ICDialogFragment {
    /**
     * Final and created with the dialog, so settings made through getTransferFragment reach the
     * instance that onCreateView pushes and the done button reads.
     */
    private final TransferAppointmentsFragment mTransferFragment = new TransferAppointmentsFragment();

    private EventListener mEventListener;

    public TransferAppointmentsFragment getTransferFragment() {
        return mTransferFragment;
    }

    public BookingTransferDialog.EventListener getEventListener() {
        return mEventListener;
    }

    public void setEventListener(BookingTransferDialog.EventListener eventListener) {
        mEventListener = eventListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window.requestFeature must run before the window content is set, which is why it happens
        // here and not in onCreateView; the navigation bar title replaces the platform title bar.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_transfer_appointments_dialog, container, false);

        NavigationFragment navigationFragment = new NavigationFragment();
        MaterialGlyphButton cancelButton = new MaterialGlyphButton(this.getActivity(), null, R.attr.ic_theme_closebutton_style);
        Button doneButton = new Button(this.getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invalid form leaves the dialog open and notifies nobody.
                if (!mTransferFragment.validateItemValues()) {
                    return;
                }

                // Dismissal comes before notification. The source employee is whatever
                // setSourceEmployee stored on the form; the destination is the value picked in the
                // form.
                dismiss();
                notifyListenerAboutEmployees(mTransferFragment.getSourceEmployee(), mTransferFragment.getDestinationEmployee());
            }
        });

        mTransferFragment.getNavigationItem().setTitle(R.string.transfer_appointments);
        mTransferFragment.getNavigationItem().setLeftButton(cancelButton);
        mTransferFragment.getNavigationItem().setRightButton(doneButton);

        // The navigation host replaces the contents of navigation_container, and the form is then
        // pushed onto it without animation.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.navigation_container, navigationFragment)
                .commit();

        navigationFragment.pushFragmentAnimated(mTransferFragment, false);

        return rootView;
    }

    /**
     * With no listener set, the selection is dropped silently.
     */
    public void notifyListenerAboutEmployees(DBEmployee sourceEmployee, DBEmployee destinationEmployee) {
        if (getEventListener() != null) {
            getEventListener().onTransferSelected(sourceEmployee, destinationEmployee);
        }
    }

    /**
     * Receives the pair chosen in the form: source from the fragment's field and destination from
     * its option item.
     */
    public interface EventListener {
        void onTransferSelected(DBEmployee sourceEmployee, DBEmployee destinationEmployee);
    }
}
