/*
 * Shows a form with a read-only source employee and date, plus a required choice of destination
 * employee drawn from DBEmployee.getSalesPersonsWithServices. The source and date come from
 * outside through setters. They are copied into the views by invalidateView, which runs on each
 * setter call and again once the view is created, so callers may set them before or after the view
 * exists. The destination is read back from the option item.
 */
package com.velmeren.UI.Modules.Booking.Transfer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.Date;

public class TransferAppointmentsFragment extends FormFragment {
    /**
     * Shown only once both this and mDate are non-null.
     */
    private DBEmployee mSourceEmployee;
    private Date mDate;

    private OptionFormItem mDestinationEmployeeItem;
    private TextViewFormItem mSourceEmployeeItem;
    private TextViewFormItem mDateItem;

    public DBEmployee getDestinationEmployee() {
        // Reads the option item's current value; call only after onCreateView has bound
        // mDestinationEmployeeItem.
        return (DBEmployee)mDestinationEmployeeItem.getValue();
    }

    public DBEmployee getSourceEmployee() {
        return mSourceEmployee;
    }

    public void setSourceEmployee(DBEmployee sourceEmployee) {
        mSourceEmployee = sourceEmployee;
        invalidateView();
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_transfer_appointments, container, false);

        mSourceEmployeeItem = (TextViewFormItem) rootView.findViewById(R.id.source_employee_form_item);
        mDateItem = (TextViewFormItem) rootView.findViewById(R.id.date_form_item);

        mDestinationEmployeeItem = (OptionFormItem) rootView.findViewById(R.id.destination_employee_form_item);
        // Adds a rule that the chosen destination must be non-empty.
        mDestinationEmployeeItem.addValidator(new NonEmptyObjectValidator());
        // The option list is loaded once per view creation and not refreshed afterwards.
        mDestinationEmployeeItem.setOptionsModels(DBEmployee.getSalesPersonsWithServices());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Catches values set before the view existed, whose own invalidateView calls returned
        // early.
        invalidateView();
    }

    private void invalidateView() {
        // Until a view exists and both values are set, the fields keep whatever the layout gave
        // them.
        if (getView() == null || mSourceEmployee == null || mDate == null) {
            return;
        }

        // Uses the same format value as the waitlist rows, so dates read alike in both places.
        String date = LocalizationManager.formatDate(mDate, 524308);

        mSourceEmployeeItem.setValue(mSourceEmployee.fullName);
        mDateItem.setValue(date);
    }
}
