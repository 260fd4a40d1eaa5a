/*
 * Edits a booking as a waitlist entry. onCreateView inflates the form once, binds its items and
 * validators, then calls setup to fill the provider and resource option lists and modelToForm to
 * copy the current booking into the items. Employee or customer data-change broadcasts rerun
 * setup. On save, validateItemValues adds a start-before-end check to the base rules, and
 * formToModel writes the items back to the booking and its customer note, sets the waitlist status
 * and returns the changed entities. Choosing a provider clears the service; choosing a service can
 * fill an empty resource.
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
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.CustomerPickerItem;
import com.velmeren.UI.Shared.Forms.Specific.ServicePickerItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WaitlistFragment extends BaseNewBookingFragment {

    private DateFormItem mStartDateItem;
    private OptionFormItem mServiceProviderItem;
    private ServicePickerItem mServiceItem;
    private OptionFormItem mResourceItem;
    private TextInputFormItem mNotesItem;
    private CustomerPickerItem mCustomerPickerItem;
    private DateFormItem mEndDateItem;

    private View view;

    /**
     * Reloads the option lists when one of the data-change broadcasts registered in
     * observeBroadcasts arrives; it does not call modelToForm again.
     */
    private BroadcastReceiver mModelsDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setup();
        }
    };

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        // Passes the same observe flag as the base class, for the employee and customer
        // data-change event names.
        BroadcastManager.observeBroadcasts(observe, mModelsDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
                SyncableEntity.getDataDidChangeEventName(DBCustomer.class));
    }

    @Override
    public Date getSelectedStartDate() {
        // Null until onCreateView has bound the items.
        return mStartDateItem == null ? null : mStartDateItem.getValue();
    }

    public WaitlistFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field, so a later onCreateView returns the same form with
        // its entered values, without rebinding items or reloading them from the booking.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_waitlist, container, false);

        setForm((Form) view.findViewById(R.id.form));

        mStartDateItem = (DateFormItem) view.findViewById(R.id.start_date_item);
        mServiceProviderItem = (OptionFormItem) view.findViewById(R.id.service_provider_item);
        mServiceItem = (ServicePickerItem) view.findViewById(R.id.service_item);
        mResourceItem = (OptionFormItem) view.findViewById(R.id.resource_item);
        mNotesItem = (TextInputFormItem) view.findViewById(R.id.notes_form_item);
        mCustomerPickerItem = (CustomerPickerItem) view.findViewById(R.id.customer_picker_item);
        mEndDateItem = (DateFormItem) view.findViewById(R.id.end_date_item);

        // Provider, service and customer need a value to pass validation; the dates, resource and
        // notes get no validator here.
        mServiceProviderItem.addValidator(new NonEmptyObjectValidator());
        mServiceItem.addValidator(new NonEmptyObjectValidator());
        mServiceItem.setNavigationFragment(getNavigationFragment());
        mCustomerPickerItem.addValidator(new NonEmptyObjectValidator());
        mCustomerPickerItem.setNavigationFragment(getNavigationFragment());

        // setup runs first so the option lists are filled before modelToForm sets the booking's
        // provider and resource on them.
        setup();
        modelToForm();

        return view;
    }

    private void setup() {
        mServiceProviderItem.setOptionsModels(DBEmployee.getSalesPersonsWithServices());
        mResourceItem.setOptionsModels(DBBookingResources.getResources());
        mServiceItem.setFragmentManager(getFragmentManager());
    }

    @Override
    public boolean validateItemValues() {
        if (!super.validateItemValues()) {
            return false;
        }
        // Compares the raw picked values; the end date is not yet moved to end of day as in
        // formToModel, so equal dates pass, e.g. start and end both at 10:00 on the same day.
        Date startDate = mStartDateItem.getValue();
        Date endDate = mEndDateItem.getValue();

        if (startDate.getTime() > endDate.getTime()) {
            onError(R.string.booking_start_time_greater_than_end_time);
            return false;
        }

        return true;
    }

    @Override
    public List<SyncableEntity> formToModel() {
        // Receives the customer note first when there is one, then the booking.
        List<SyncableEntity> modifiedEntities = new ArrayList<>();

        DBBooking booking = getBooking();

        Date startDate = mStartDateItem.getValue();
        // The end is moved to the end of its day, so an entry ending on a given day covers that
        // whole day.
        Date endDate = DateUtil.endOfDay(mEndDateItem.getValue());

        DBProductService service = mServiceItem.getValue();
        DBEmployee serviceProvider = (DBEmployee) mServiceProviderItem.getValue();
        // Provider-specific entry for this service, if one exists; it decides the price below.
        DBEmployeeService employeeService = DBEmployeeService.findBy(service, serviceProvider);
        DBBookingResources resource = (DBBookingResources) mResourceItem.getValue();
        DBCustomer customer = mCustomerPickerItem.getValue();
        String note = mNotesItem.getValue();

        // A non-empty note creates the customer note if missing, gives it the provider as author
        // only when the text changed, and undeletes it. An empty note with no existing customer
        // note creates nothing; with an existing one, the block below still overwrites its text
        // with the empty value.
        DBCustomerNote customerNote = booking.getCustomerNote();
        if (!TextUtils.isEmpty(note)) {
            if (customerNote == null) {
                customerNote = new DBCustomerNote();
            }
            if (!note.equals(customerNote.note)) {
                customerNote.employeeId = serviceProvider.id;
            }
            customerNote.isDeleted = false;
            customerNote.markAsUpdated();
        }

        // The note here is either the booking's existing one or the one prepared above; it gets
        // the text, the booking note type and the customer, and is returned for saving.
        if (customerNote != null) {
            customerNote.note = note;
            customerNote.setType(getBookingNoteType());
            customerNote.setCustomer(customer);
            customerNote.markAsUpdated();
            modifiedEntities.add(customerNote);
        }

        // setTimeInterval takes java.sql.Date, built from the same millisecond values.
        booking.setTimeInterval(new java.sql.Date(startDate.getTime()), new java.sql.Date(endDate.getTime()));

        booking.setProductService(service);
        // Uses the provider's price for this service when a DBEmployeeService links them,
        // otherwise the service's own price.
        booking.price = employeeService == null ? service.price.doubleValue() : employeeService.price;
        booking.setEmployee(serviceProvider);
        booking.setCustomer(customer);
        booking.setResource(resource);

        // Saving from this form always puts the booking in the waitlist status, whatever status it
        // had.
        booking.statusId = DBBooking.BookingStatus.Waitlist.getId();

        booking.setCustomerNote(customerNote);
        booking.markAsUpdated();
        modifiedEntities.add(booking);

        return modifiedEntities;
    }

    @Override
    protected void modelToForm() {
        // With no booking the items keep their defaults.
        DBBooking booking = getBooking();
        if (booking == null) {
            return;
        }

        DBCustomerNote customerNote = booking.getCustomerNote();
        // A booking without an end date shows an end seven days after its start, e.g. a start on
        // the 3rd shows an end on the 10th.
        Date endDate = booking.endDate != null ? booking.endDate : DateUtil.addDaysToDate(booking.startDate, 7);

        mStartDateItem.setValue(booking.startDate);
        mEndDateItem.setValue(endDate);
        mServiceProviderItem.setValue(booking.getEmployee());
        // The service comes from the booking's employee-service link; without one the service item
        // is left unset.
        DBEmployeeService employeeService = booking.getEmployeeService();
        if (employeeService != null) {
            mServiceItem.setValue(employeeService.getProductService());
        }
        mResourceItem.setValue(booking.getResource());
        mCustomerPickerItem.setValue(booking.getCustomer());
        mNotesItem.setValue(customerNote != null ? customerNote.note : null);

        // Loading from the model is not counted as a user edit.
        getForm().setDirty(false);
    }

    /**
     * Passes the chosen provider to the service picker; with no provider chosen the picker keeps
     * whatever employee it had.
     */
    private void reloadServicesItem() {
        DBEmployee serviceProvider = (DBEmployee) mServiceProviderItem.getValue();
        if (serviceProvider == null) {
            return;
        }

        mServiceItem.setEmployee(serviceProvider);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the customer and service pickers each time the fragment resumes.
        mCustomerPickerItem.invalidate();
        mServiceItem.invalidate();
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object newValue) {
        // A provider change always clears the service, so a service chosen for the previous
        // provider is not kept.
        if (formItem == mServiceProviderItem) {
            reloadServicesItem();
            mServiceItem.setValue(null);
        }

        // A chosen service fills the resource with the service's own resource only when none is
        // set; a resource already chosen is never overwritten, and clearing the service leaves the
        // resource unchanged.
        if (formItem == mServiceItem && mServiceItem != null) {
            DBProductService service = mServiceItem.getValue();
            if (service != null) {
                if (mResourceItem.getValue() != null) {
                    return;
                }
                mResourceItem.setValue(service.getResource());
            }
        }
    }
}
