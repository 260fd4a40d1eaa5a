/*
 * Shows a customer's appointments in a sub page by hosting a header fragment and an appointment
 * list fragment as children. The customer set on this page is passed to the list. Status choices
 * made in the header are forwarded to the list. A tapped appointment is broadcast so the booking
 * module opens with that booking. The list or an access message is shown depending on the current
 * user's booking permission, checked again when the view is created and whenever the customer
 * changes.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Appointments.CustomerAppointmentsFragment;
import com.velmeren.UI.Modules.Customers.Appointments.CustomerAppointmentsHeaderFragment;

public class CustomerAppointmentsSubFragment extends CustomerSubPageFragment
        implements CustomerAppointmentsFragment.EventListener, CustomerAppointmentsHeaderFragment.EventListener {
    /**
     * Both children are created with this page and kept for its lifetime, so setCustomer can hand
     * the customer to the list before any view exists.
     */
    private final CustomerAppointmentsHeaderFragment mAppointmentsHeaderFragment = new CustomerAppointmentsHeaderFragment();
    private final CustomerAppointmentsFragment mAppointmentsFragment = new CustomerAppointmentsFragment();

    private LinearLayout mContentLayout;
    private TextView mPageTextView;

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);

        mAppointmentsFragment.setCustomer(customer);

        // Before onCreateView this call returns at once and only the stored customer changes;
        // onViewCreated applies the permission check later.
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointments_sub_page, container, false);

        mPageTextView = view.findViewById(R.id.appointments_subpage_text_view);
        mContentLayout = view.findViewById(R.id.content_layout);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registers this page for the header's status selections and the list's appointment
        // selections, which the two listener methods below handle.
        mAppointmentsHeaderFragment.setListener(this);
        mAppointmentsFragment.setListener(this);

        // Hides each child's own navigation item while it is shown inside this page.
        mAppointmentsHeaderFragment.getNavigationItem().setVisible(false);
        mAppointmentsFragment.getNavigationItem().setVisible(false);

        // One transaction places the header in R.id.header and the list in R.id.container; replace
        // swaps in these same instances if the view is created again.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.header, mAppointmentsHeaderFragment)
                .replace(R.id.container, mAppointmentsFragment)
                .commit();

        invalidateView();
    }

    /**
     * Switches between the content and the access message; it does nothing while the page has no
     * view.
     */
    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        // Permission required to view customer appointments
        boolean hasBookingPermission = DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ACCESS_BOOKING_PAGE);
        mContentLayout.setVisibility(hasBookingPermission ? View.VISIBLE : View.GONE);
        mPageTextView.setVisibility(hasBookingPermission ? View.GONE : View.VISIBLE);
        // When access is granted the message text is cleared as well as hidden, so no stale access
        // text remains.
        mPageTextView.setText(hasBookingPermission ? R.string.empty : R.string.check_access_appointments_page);
    }

    @Override
    public void onAppointmentSelected(DBBooking booking) {
        // Activates the booking module for the current company and passes the chosen booking under
        // the key "bookingForInfoPopup".
        IntentBuilder
                .activateModule(Module.getTypeForCompany(Module.Type.BOOKING))
                .putUserInfo("bookingForInfoPopup", booking)
                .broadcast();
    }

    @Override
    protected void requestRemoteDataIfNeeded() {
        // Remote refresh for this page is left entirely to the embedded list.
        mAppointmentsFragment.requestRemoteDataIfNeeded();
    }

    @Override
    public void onAppointmentStatusSelected(CustomerAppointmentsFragment.SectionType type) {
        mAppointmentsFragment.onAppointmentStatusSelected(type);
    }
}
