/*
 * Collects a cancel status and a reason for one booking and reports them through its listener. The
 * status control offers Canceled and NoShow, starting on Canceled, and the reason must be
 * non-empty. The cancel button reports only after the form validates.
 */
package com.velmeren.UI.Modules.Booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BookingCancelAppointmentFragment extends FormFragment {

    private TextInputFormItem mReasonTextInputFormItem;
    private SegmentedControlFormItem mAppointmentsStatusItem;
    private EventListener mListener;

    public interface EventListener extends ICFragment.EventListener {
        void onCanceledAppointment(DBBooking booking, DBBooking.BookingStatus status, String reason);
    }

    DBBooking booking;

    /**
     * The two statuses a cancellation may set.
     */
    private List<DBBooking.BookingStatus> getCancellingStatuses(){
        return Arrays.asList(DBBooking.BookingStatus.Canceled, DBBooking.BookingStatus.NoShow);
    }

    public void setBooking(DBBooking booking){
        this.booking = booking;
    }

    public DBBooking getBooking(){
        return this.booking;
    }

    @Override
    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        this.mListener = listener;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cancel_appointment_dialog, container, false);

        mReasonTextInputFormItem = view.findViewById(R.id.reason_form_item);
        mAppointmentsStatusItem = view.findViewById(R.id.appointment_status_item);

        Button cancelButton = view.findViewById(R.id.cancel_appointment_button);

        // A copy in a new ArrayList is passed instead of the fixed-size list from Arrays.asList.
        List<DBBooking.BookingStatus> cancellingStatuses = new ArrayList<>(this.getCancellingStatuses());
        mAppointmentsStatusItem.setOptionsModels(cancellingStatuses);

        // Canceled is preselected, so a user who only types a reason cancels the booking rather
        // than marking a no-show.
        mAppointmentsStatusItem.setValue(DBBooking.BookingStatus.Canceled);

        // The reason field fails form validation when empty.
        mReasonTextInputFormItem.addValidator(new NonEmptyStringValidator());

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens when validation fails or no listener is set, and the button
                // stays usable.
                if( getForm().validateItemValues() && mListener != null ){
                    // The cast to Object picks the Object overload of String.valueOf, so a null
                    // reason becomes the text "null" instead of throwing.
                    mListener.onCanceledAppointment(
                            getBooking(),
                            (DBBooking.BookingStatus) mAppointmentsStatusItem.getValue(),
                            String.valueOf((Object) mReasonTextInputFormItem.getValue()));
                }
            }
        });


        return view;
    }
}
