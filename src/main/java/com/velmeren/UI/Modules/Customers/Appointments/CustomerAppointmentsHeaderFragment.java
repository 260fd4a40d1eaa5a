/*
 * Shows a segmented control holding every SectionType value and reports the chosen section to its
 * listener, which CustomerAppointmentsFragment implements to refilter its list. Each time the view
 * is created, the section resets to UPCOMING and the listener is told once. After that, it is
 * notified only when the control's value actually changes.
 */
package com.velmeren.UI.Modules.Customers.Appointments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Arrays;

public class CustomerAppointmentsHeaderFragment extends FormFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onAppointmentStatusSelected(CustomerAppointmentsFragment.SectionType sectionType);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    private SegmentedControlFormItem mAppointmentsStatusItem;
    private CustomerAppointmentsFragment.SectionType mSectionType;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointments_header, container, false);
        // The listener is notified directly below because setting the initial value is not relied
        // on to raise a change event, and the list needs an initial filter.
        mSectionType = CustomerAppointmentsFragment.SectionType.UPCOMING;
        mAppointmentsStatusItem = view.findViewById(R.id.appointments_status_item);
        mAppointmentsStatusItem.setListener(appointmentStatusListener);
        mAppointmentsStatusItem.setOptionsModels(Arrays.asList(CustomerAppointmentsFragment.SectionType.values()));
        mAppointmentsStatusItem.setValue(mSectionType);
        if(getListener()!= null)
            getListener().onAppointmentStatusSelected(mSectionType);

        return view;
    }

    private final FormItem.EventListener appointmentStatusListener = new FormItem.EventListener() {
        @Override
        public void onFormItemVisibilityChanged(FormItem item, boolean visible) {}

        @Override
        public void onFormItemStartEditing(FormItem item) {}

        @Override
        public void onFormItemEndEditing(FormItem item) {}

        @Override
        public void onFormItemValueChanged(FormItem item, Object value) {
            // The cast holds because the control's options are SectionType values.
            setSectionType((CustomerAppointmentsFragment.SectionType) value);
        }
    };

    public CustomerAppointmentsFragment.SectionType getDeviceRole() {
        return mSectionType;
    }

    public void setSectionType(CustomerAppointmentsFragment.SectionType type) {
        // Null and repeated selections are ignored, so setting UPCOMING again after onCreateView
        // does not notify the listener a second time.
        if(mSectionType != type && type != null) {
            mSectionType = type;
            if(getListener()!= null)
                getListener().onAppointmentStatusSelected(mSectionType);
        }
    }
}
