/*
 * Lists a customer's bookings, and those of customers linked to it as children, in a grid,
 * filtered by the section the header fragment reports. When a section is chosen,
 * onAppointmentStatusSelected stores an SQL suffix in mFilter and reloads. loadDataFromCursor then
 * asks getDataCursor for a raw query that joins DBBookingInfo with DBCustomer, and bindView loads
 * each row's DBBooking by _id to fill the row. Resuming, a booking refresh broadcast and the end
 * of a sync all reload the list. requestRemoteDataIfNeeded starts a sync covering two years back
 * to one year ahead, and tapping a booking that has no cancel dates passes it to the listener.
 */
package com.velmeren.UI.Modules.Customers.Appointments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerDataListBaseFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Date;
import java.util.List;

import com.velmeren.isskit.Synchronization.SyncManager;
public class CustomerAppointmentsFragment extends CustomerDataListBaseFragment implements CustomerAppointmentsHeaderFragment.EventListener {

    /**
     * Sections offered by the header; each pairs a numeric id with a string resource, and toString
     * returns the localized title rather than the constant name.
     */
    public enum SectionType {
        UPCOMING(1, R.string.upcoming),
        PAST(2, R.string.past),
        CANCELLED(3, R.string.booking_cancelled),
        NO_SHOW(4, R.string.booking_no_show);

        private final int title;
        private final int id;

        SectionType(int id, int title) {
            this.title = title;
            this.id = id;
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(title);
        }
    }

    public interface EventListener extends ICFragment.EventListener {
        void onAppointmentSelected(DBBooking appointment);
    }

    /**
     * The cast assumes the host's listener implements this interface; any other listener type
     * throws ClassCastException here.
     */
    @Override
    public CustomerAppointmentsFragment.EventListener getListener() {
        return (CustomerAppointmentsFragment.EventListener) super.getListener();
    }

    protected GridView mGridView;
    private DBBooking mBooking;
    /**
     * SQL suffix appended after the customer selection; it starts with " AND" and carries its own
     * ORDER BY. While null or empty, the query falls back to ordering by startDate descending.
     */
    private String mFilter;

    public DBBooking getBooking() {
        return mBooking;
    }

    public void setBooking(DBBooking booking) {
        this.mBooking = booking;
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        // Adds the booking refresh and sync-stop broadcasts to whatever the base class observes;
        // the same observe flag is passed through, and both are handled by
        // appointmentRefreshReceiver.
        BroadcastManager.observeBroadcasts(observe, this.appointmentRefreshReceiver,
                DBBooking.BOOKING_DATA_DID_REFRESH,
                SyncManager.SYNC_DID_STOP);
    }

    public BroadcastReceiver appointmentRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores the intent's contents and rebuilds the whole list from the database.
            reloadData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointments, container, false);
        mGridView = view.findViewById(R.id.appointments_grid);
        // The listener field is assigned by its initializer when the fragment is constructed, so
        // it is already non-null here.
        mGridView.setOnItemClickListener(mOnItemClickListener);
        return view;
    }

    @Override
    protected AdapterView getAdapterView() {
        return mGridView;
    }

    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        // No cursor request is supplied; the cursor is built directly in loadDataFromCursor
        // through getDataCursor.
        return null;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return LayoutInflater.from(context).inflate(R.layout.item_appointment_list, viewGroup, false);
    }

    @Override
    protected void bindView(View rowView, Context context, Cursor cursor) {
        TextView dateView           = rowView.findViewById(R.id.date_text_view);
        TextView timeView           = rowView.findViewById(R.id.time_text_view);
        TextView customerNameView   = rowView.findViewById(R.id.customer_text_view);
        TextView employeeView       = rowView.findViewById(R.id.employee_text_view);
        TextView serviceView        = rowView.findViewById(R.id.service_text_view);
        TextView statusView         = rowView.findViewById(R.id.status_text_view);
        TextView colorView          = rowView.findViewById(R.id.status_color_text_view);
        TextView priceView          = rowView.findViewById(R.id.total_price_text_view);
        TextView addonView          = rowView.findViewById(R.id.addon_text_view);
        MaterialGlyphView statusIcon      = rowView.findViewById(R.id.booking_status_icon);

        // _id comes from DBBookingInfo.* in the joined query and is used to load the full booking
        // model; if no booking has that id, the method returns without touching the row.
        final long itemId = cursor.getLong(cursor.getColumnIndex("_id"));
        DBBooking booking = Model.load(DBBooking.class, itemId);

        if (booking == null) {
            return;
        }

        // The name comes from the DBCustomer columns joined into the row, not from the booking.
        final String customerName = NameFormatter.formatMaskedFullName(cursor.getString(cursor.getColumnIndex("firstName")),
                cursor.getString(cursor.getColumnIndex("lastName")));

        final DBEmployee employee = booking.getEmployee();
        final DBProductService service = booking.getProductService();
        // 524292: abbreviated date with year; 1: time only
        final String appointmentDate = booking.startDate != null ? LocalizationManager.formatDate(new Date(booking.startDate.getTime()), 524292) : LocalizationManager.getString(R.string.app_general_unknown);
        final String appointmentTime = booking.startDate != null ? LocalizationManager.formatDate(new Date(booking.startDate.getTime()), 1) : LocalizationManager.getString(R.string.app_general_unknown);

        // The service line reads "name (price / duration)" when an employee-service link exists
        // for this employee and service, and "name (price)" otherwise. For example, service "Cut"
        // with a price and a duration gives "Cut (<price> / <duration>)". A null booking price
        // leaves the price part empty.
        String appointmentService = LocalizationManager.getString(R.string.app_general_unknown);
        String addonShortDescription = "";
        if (service != null) {
            DBEmployeeService employeeService = booking.getEmployeeService(booking.employeeId, service.id);
            String servicePrice = booking.price == null ? "" : Money.formatCurrency(booking.price.doubleValue());

            if (employeeService != null) {
                appointmentService = String.format("%s (%s / %s)", service.name, servicePrice, employeeService.getDuration());
            } else {
                appointmentService = String.format("%s (%s)", service.name, servicePrice);
            }

            addonShortDescription = booking.getAddonsShortDescription();
        }

        // The row's price is the booking total, separate from the single booking.price shown in
        // the service line.
        String bookingPrice = Money.formatCurrency(booking.getTotalPrice());

        String bookingStatus;
        DBBooking.BookingStatus status = booking.getStatus();
        if (status != null) {
            bookingStatus = status.toString();
        } else {
            bookingStatus = LocalizationManager.getString(R.string.app_general_unknown);
        }

        String cancellationReason = "";

        // Canceled and NoShow bookings append their reason after " / ", so a canceled booking with
        // reason "Sick" shows "<status> / Sick". Without a reason, only the status text is shown.
        if (status == DBBooking.BookingStatus.Canceled || status == DBBooking.BookingStatus.NoShow) {
            if (!TextUtils.isEmpty(booking.cancellationReason)) {
                cancellationReason = booking.cancellationReason;
            }

            if (TextUtils.isEmpty(cancellationReason))  {
                bookingStatus = status.toString();
            } else {
                bookingStatus = String.format("%s / %s", status, cancellationReason);
            }
        }

        // A final copy is taken so the click listener below can capture it.
        final String finalCancellationReason = cancellationReason;

        dateView.setText(appointmentDate);
        timeView.setText(appointmentTime);
        customerNameView.setText(customerName);
        employeeView.setText(employee != null ? employee.fullName : LocalizationManager.getString(R.string.app_general_unknown));
        serviceView.setText(appointmentService);
        statusView.setText(bookingStatus);
        colorView.setBackgroundColor(booking.getStatusColor());
        priceView.setText(bookingPrice);
        addonView.setText(addonShortDescription);

        // With an unknown status the icon is not set, so it keeps whatever it last showed.
        if (status != null) {
            statusIcon.setIcon(status.getIconId());
        }

        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reason is toasted only when the first line of the status text is ellipsized,
                // which means the full status and reason did not fit.
                if (statusView.getLayout().getEllipsisCount(0) > 0) {
                    ICAlertDialog.toastMessage(finalCancellationReason);
                }
            }
        });
    }

    @Override
    protected void loadDataFromCursor() {
        CursorAdapter adapter = getCursorAdapter();
        if (adapter == null) {
            return;
        }
        // getDataCursor also treats an empty filter as no filter, so both calls use the default
        // ordering in that case.
        final Cursor cursor = TextUtils.isEmpty(mFilter) ? getDataCursor(null) : getDataCursor(mFilter);

        // CursorAdapter.changeCursor closes the cursor it replaces, so detaching first closes the
        // old data. If the new cursor is null because no customer is set, the grid is left empty
        // instead of stale.
        adapter.changeCursor(null);

        if (cursor != null) {
            adapter.changeCursor(cursor);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume picks up bookings changed while the fragment was hidden.
        reloadData();
    }

    @Override
    public void onAppointmentStatusSelected(CustomerAppointmentsFragment.SectionType sectionType) {

        // In the filters, strftime('%s')*1000 is the current Unix time in milliseconds, compared
        // against startDate, and %% escapes the percent sign for String.format. UPCOMING keeps
        // future, uncancelled, non-no-show bookings with the nearest first. PAST keeps earlier
        // ones, newest first. CANCELLED keeps any booking with cancel dates, and NO_SHOW keeps
        // those whose status id matches.
        switch (sectionType) {
            case UPCOMING:
                mFilter = String.format(" AND startDate > strftime('%%s')*1000 AND cancelDates IS NULL AND statusId<>%s ORDER BY startDate ASC", DBBooking.BookingStatus.NoShow.getId());
                break;

            case PAST:
                mFilter = String.format(" AND startDate < strftime('%%s')*1000 AND cancelDates IS NULL AND statusId <> %s ORDER BY startDate DESC", DBBooking.BookingStatus.NoShow.getId());
                break;

            case CANCELLED:
                mFilter = " AND cancelDates IS NOT NULL ORDER BY startDate DESC";
                break;

            case NO_SHOW:
                mFilter = String.format(" AND statusId=%s ORDER BY startDate DESC", DBBooking.BookingStatus.NoShow.getId());
                break;

        }
        // The header calls this once when its view is created, so the first load already uses the
        // UPCOMING filter.
        reloadData();
    }

    @Override
    protected Cursor getDataCursor(String filter) {
        DBCustomer customer = getCustomer();
        if (customer == null) {
            return null;
        }

        // A booking matches a customer by server id or by mobile id, and either match is enough.
        // Deleted customers are excluded. The filter is appended last, which is why it must begin
        // with " AND" and supply its own ORDER BY.
        String sql = "SELECT DBBookingInfo.*, DBCustomer.firstName, DBCustomer.lastName, DBCustomer.fullName" +
                " FROM DBBookingInfo INNER JOIN DBCustomer ON " +
                "(DBBookingInfo.customerId == DBCustomer.id OR DBBookingInfo.customerMId == DBCustomer.mobileId)" +
                " WHERE DBCustomer.isDeleted = 0" + getCustomerQuerySelection(customer) +
                (TextUtils.isEmpty(filter) ? " ORDER BY startDate DESC" : filter);

        // Values are formatted into the SQL text, so no bind arguments are passed. The returned
        // cursor is owned by the adapter, which closes it on the next changeCursor.
        return ActiveAndroid.getDatabase().rawQuery(sql, null);
    }

    /**
     * Matches the customer or its children, by server id or by mobile id. For example, with id 5
     * and mobileId 9 this gives " AND ((DBCustomer.id = 5 or DBCustomer.parentCustomerId = 5) or
     * (DBCustomer.mobileId = 9 or DBCustomer.parentCustomerMobileId = 9))".
     */
    protected String getCustomerQuerySelection(DBCustomer customer) {
        return String.format(" AND ((%s) or (%s))",
                String.format("DBCustomer.%1$s = %3$s or DBCustomer.%2$s = %3$s", "id", "parentCustomerId", customer.id),
                String.format("DBCustomer.%1$s = %3$s or DBCustomer.%2$s = %3$s", "mobileId", "parentCustomerMobileId", customer.mobileId)
        );
    }

    @Override
    public void requestRemoteDataIfNeeded() {
        // The base class decides whether a refresh is needed now; if not, no sync starts.
        if (skipDataRefresh()) {
            return;
        }

        final Date now = new Date();
        // The sync window is relative to now: two years back and one year ahead.
        Date fromDate = DateUtil.addYearsToDate(now, -2);
        Date toDate = DateUtil.addYearsToDate(now, 1);
        List<Integer> customerIds = getCustomer().getSyncedFamilyMembersIds(false);

        LogManager.log("Requesting appointments for customer ids: %s", customerIds);

        // The sync runs separately from this call; when it stops, the SYNC_DID_STOP broadcast
        // observed above reloads the list.
        startRemoteDataSync(ICSyncScenario.customerAppointmentsRefreshSyncScenario(fromDate, toDate, customerIds));
    }

    /*
     * Events
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (getListener() == null) {
                return;
            }

            Cursor cursor = getCursor();
            // The adapter's cursor can be null or already closed after a reload, and either case
            // ignores the tap.
            if (cursor == null || cursor.isClosed()) {
                return;
            }
            // Rows map one-to-one to cursor positions because the adapter is cursor-backed.
            cursor.moveToPosition(position);

            final long appointmentId = cursor.getLong(cursor.getColumnIndex("_id"));
            final DBBooking appointment = Model.load(DBBooking.class, appointmentId);
            // Bookings with cancel dates, and ids that no longer load, are not passed on, so
            // cancelled rows cannot be opened.
            if (appointment == null || appointment.cancelDates != null) {
                return;
            }

            notifyListenerAppointmentSelected(appointment);
        }
    };

    public void notifyListenerAppointmentSelected(DBBooking appointment) {
        // A null listener makes this a no-op, both for grid taps and for direct callers.
        if (getListener() != null) {
            getListener().onAppointmentSelected(appointment);
        }
    }
}
