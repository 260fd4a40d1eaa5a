/*
 * Form for blocking an employee's time across one or more days, built on BaseNewBookingFragment.
 * The user picks a service provider, a start and end date-time, and an optional note. Changing the
 * start pushes the end forward when needed. Validators require the end time of day to be later
 * than the start time of day, and the end date to be on or after the start date. formToModel
 * splits a multi-day range into one Blocked booking per day, each covering the same clock-time
 * window. modelToForm fills the fields from the current booking, and an employee-data broadcast
 * refreshes the provider options.
 */
package com.velmeren.UI.Modules.Booking.New;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.DateTimeComparisonValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BlockTimeFragment extends BaseNewBookingFragment {

    /**
     * Cached root view. Later onCreateView calls return it unchanged, so the form items and their
     * validators are set up only once.
     */
    private View view;
    private OptionFormItem mServiceProviderItem;
    private DateFormItem mStartDateItem;
    private DateFormItem mEndDateItem;
    private TextInputFormItem mNotesItem;

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object o) {
        super.onFormItemValueChanged(formItem, o);

        // Only edits to the start date trigger adjustment, and only when both dates are set; edits
        // to the end date are left to the validators.
        if (formItem == mStartDateItem && mStartDateItem.getValue() != null && mEndDateItem.getValue() != null) {
            Date startDate = mStartDateItem.getValue();
            Date endDate = mEndDateItem.getValue();

            // An end earlier than the new start is replaced by the start plus two hours.
            if (startDate.getTime() > endDate.getTime()) {
                mEndDateItem.setValue(DateUtil.addHoursToDate(startDate, 2));
                endDate = mEndDateItem.getValue();
            }
            Calendar endTime = Calendar.getInstance();
            Calendar startTime = Calendar.getInstance();
            Calendar tmp = Calendar.getInstance();

            tmp.setTime(startDate);
            endTime.setTime(endDate);
            startTime.setTime(startDate);

            // tmp is the start day at the end's clock time. If that falls before the start, the
            // daily window would be negative, so the end keeps its own day but takes the start's
            // clock time plus two hours. Example: start 1 Mar 15:00 and end 3 Mar 10:00 give tmp 1
            // Mar 10:00, which is before the start, so the end becomes 3 Mar 17:00.
            tmp.set(Calendar.HOUR_OF_DAY, endTime.get(Calendar.HOUR_OF_DAY));
            tmp.set(Calendar.MINUTE, endTime.get(Calendar.MINUTE));
            tmp.set(Calendar.SECOND, 0);

            if (startDate.getTime() > tmp.getTimeInMillis()) {
                tmp.setTime(endDate);
                tmp.set(Calendar.HOUR_OF_DAY, startTime.get(Calendar.HOUR_OF_DAY));
                tmp.set(Calendar.MINUTE, startTime.get(Calendar.MINUTE));
                tmp.set(Calendar.SECOND, 0);

                mEndDateItem.setValue(DateUtil.addHoursToDate(tmp.getTime(), 2));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_block_time, container, false);
        Form form = (Form) view.findViewById(R.id.form);
        mStartDateItem = (DateFormItem) view.findViewById(R.id.start_date_item);
        mServiceProviderItem = (OptionFormItem) view.findViewById(R.id.service_provider_item);
        mNotesItem = (TextInputFormItem) view.findViewById(R.id.notes_form_item);
        mEndDateItem = (DateFormItem) view.findViewById(R.id.end_date_item);

        // setForm must run before modelToForm, which calls getForm to clear the dirty flag.
        setForm(form);

        mServiceProviderItem.addValidator(new NonEmptyObjectValidator());
        // The two validators split the check. TimeOnly compares clock times, so each day's window
        // must have positive length. DateOnly lets the range end on the start day or any later
        // day.
        mEndDateItem.addValidator(new DateTimeComparisonValidator(mStartDateItem, DateTimeComparisonValidator.Operation.Greater, DateTimeComparisonValidator.Mode.TimeOnly));
        mEndDateItem.addValidator(new DateTimeComparisonValidator(mStartDateItem, DateTimeComparisonValidator.Operation.GreaterOrEqual, DateTimeComparisonValidator.Mode.DateOnly));

        setup();
        modelToForm();

        return view;
    }

    private void setup() {
        mServiceProviderItem.setOptionsModels(DBEmployee.getSalesPersons());
    }

    @Override
    public boolean validateItemValues() {
        // A failed end date gets its own message; the base validation of the other items runs only
        // when this check passes.
        if (!mEndDateItem.validateValue()) {
            onError(R.string.booking_start_time_greater_than_end_time);
            return false;
        }
        return super.validateItemValues();
    }

    @Override
    public Date getSelectedStartDate() {
        return mStartDateItem == null ? null : mStartDateItem.getValue();
    }

    /**
     * Fills one booking for a single day's window. It returns the note, when one is kept, followed
     * by the booking, and saveChanges writes them in that order.
     */
    private List<SyncableEntity> formToBooking(DBBooking booking, Date start, Date end) {
        List<SyncableEntity> retval = new ArrayList<>();

        DBEmployee dbEmployee = (DBEmployee) mServiceProviderItem.getValue();
        String notes = mNotesItem.getValue();

        booking.statusId = DBBooking.BookingStatus.Blocked.getId();
        booking.setTimeInterval(new java.sql.Date(start.getTime()), new java.sql.Date(end.getTime()));
        booking.setEmployee(dbEmployee);
        booking.markAsUpdated();

        DBCustomerNote customerNote = booking.getCustomerNote();

        // Non-empty text creates a note if there is none and marks it not deleted. employeeId is
        // set to the chosen employee only when the text differs from the stored note.
        if (!TextUtils.isEmpty(notes)) {
            if (customerNote == null) customerNote = new DBCustomerNote();
            if (!notes.equals(customerNote.note)) {
                customerNote.employeeId = dbEmployee.id;
            }
            customerNote.isDeleted = false;
            customerNote.markAsUpdated();
        }

        // An existing note is updated even when the text is empty, so clearing the field stores an
        // empty note instead of removing it. With no existing note and empty text, no note is
        // created and the booking's note is set to null.
        if (customerNote != null) {
            customerNote.note = notes;
            customerNote.setType(getBookingNoteType());
            customerNote.markAsUpdated();

            customerNote.setCustomer(dbEmployee);
            retval.add(customerNote);
        }

        booking.setCustomerNote(customerNote);
        retval.add(booking);
        return retval;
    }

    @Override
    public List<SyncableEntity> formToModel() {
        List<SyncableEntity> retval = new ArrayList<>();

        DBBooking booking = getBooking();

        Date startDate = mStartDateItem.getValue();
        Date endDate = mEndDateItem.getValue();

        // tmp becomes the start day at the end's clock time, which is where the first day ends.
        Calendar end = Calendar.getInstance();
        Calendar tmp = Calendar.getInstance();

        tmp.setTime(startDate);
        end.setTime(endDate);

        tmp.set(Calendar.HOUR_OF_DAY, end.get(Calendar.HOUR_OF_DAY));
        tmp.set(Calendar.MINUTE, end.get(Calendar.MINUTE));
        tmp.set(Calendar.SECOND, 0);

        retval.addAll(formToBooking(booking, startDate, tmp.getTime()));

        // Each later day runs from the start clock time to the end clock time on that day, and the
        // loop stops once a day's start reaches the final end. Example: start 1 Mar 09:00 and end
        // 3 Mar 12:00 give bookings on 1, 2 and 3 Mar, each from 09:00 to 12:00.
        Date tmpDate = DateUtil.addDaysToDate(startDate, 1);
        tmp.add(Calendar.DAY_OF_YEAR, 1);

        while(tmpDate.getTime() < endDate.getTime()){
            // Each extra day gets a new booking with a new header; only the first day reuses the
            // booking being edited.
            DBBooking otherDayBooking = new DBBooking();
            otherDayBooking.setHeader(new DBBookingHeader());

            retval.addAll(formToBooking(otherDayBooking, tmpDate, tmp.getTime()));
            tmpDate = DateUtil.addDaysToDate(tmpDate, 1);
            tmp.add(Calendar.DAY_OF_YEAR, 1);
        }

        return retval;
    }

    @Override
    protected void modelToForm() {
        DBBooking booking = getBooking();

        if (booking == null) {
            return;
        }

        DBCustomerNote customerNote = booking.getCustomerNote();

        // A booking with no end date is shown as two hours long.
        Date endDate = booking.endDate != null ? booking.endDate : DateUtil.addHoursToDate(booking.startDate, 2);

        mStartDateItem.setValue(booking.startDate);
        mEndDateItem.setValue(endDate);
        mServiceProviderItem.setValue(booking.getEmployee());
        mNotesItem.setValue(customerNote == null ? null : customerNote.note);

        // Filling the fields is not a user edit, so the form is marked clean afterwards.
        getForm().setDirty(false);
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        // A change to employee data re-runs setup, which reloads the provider options from
        // DBEmployee.getSalesPersons.
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBEmployee.class), mModelsDataDidChangeReceiver);
    }

    private BroadcastReceiver mModelsDataDidChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            setup();
        }
    };
}
