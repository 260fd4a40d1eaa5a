/*
 * Lists bookings that are waiting for approval and lets the user approve each one.
 * getCursorRequest selects bookings that are not cancelled, not deleted, in the RequiresApproval
 * status and whose end date has not passed, ordered by creationDate. The adapter created here
 * inflates a row through createItemView and fills it through bindView. bindView reloads the
 * booking by _id, shows its customer, description, service, start time and employee, and passes an
 * approve press to the host listener. The adapter subclass gives rows alternating light and dark
 * backgrounds.
 */
package com.velmeren.UI.Modules.Booking;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.CustomerAttributes;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Map;

public class BookingRequiresApprovalFragment extends CursorFragment {
    /**
     * Host callback for the approve button; this fragment only reports which booking was pressed,
     * and the host decides what approving does.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onAcceptApprovalPressed(DBBooking booking);
    }

    private ListView listView;

    @Override
    public EventListener getListener() {
        // Narrows the inherited listener to this interface; a listener that does not implement
        // EventListener makes this cast throw ClassCastException.
        return (EventListener)super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_requires_approval_list, container, false);
        // Kept so that getAdapterView can hand the list to the base class.
        listView = (ListView) view.findViewById(R.id.listView);

        return view;
    }

    @Override
    protected CursorRequest getCursorRequest() {
        // The two placeholders bind in order to the status id and the current time in
        // milliseconds. The time is read once, when the request is built, so a booking whose end
        // passes later stays in the results of this request.
        return new CursorRequest(DBBooking.class, null, "cancelDates IS NULL AND isDeleted = 0 AND statusId = ? AND endDate > ?",
                new String[] { String.valueOf(DBBooking.BookingStatus.RequiresApproval.getId()), String.valueOf(DateUtil.timeInMillis())}, "creationDate");
    }

    @Override
    protected AdapterView getAdapterView() {
        return listView;
    }

    @Override
    protected CursorAdapter createCursorAdapter() {
        return new RequiresApprovalCursorAdapter(this, getActivity(), null);
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return LayoutInflater.from(context).inflate(R.layout.item_booking_requires_approval_list, viewGroup, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        final TextView customerTextView = (TextView) view.findViewById(R.id.customer_text_view);
        final TextView descriptionTextView = (TextView) view.findViewById(R.id.description_text_view);
        final TextView serviceTextView = (TextView) view.findViewById(R.id.service_text_view);
        final TextView dateTextView = (TextView) view.findViewById(R.id.date_text_view);
        final TextView employeeTextView = (TextView) view.findViewById(R.id.employee_text_view);
        final Button btnApprove = (Button) view.findViewById(R.id.requires_approval_button);

        // Rows are filled by reloading the full model by _id rather than by reading cursor
        // columns. If the column is missing or no record has that id, the row is left exactly as
        // it was.
        final int itemIdColumnIndex = cursor.getColumnIndex("_id");
        if (itemIdColumnIndex < 0) return;

        final DBBooking booking = DBBooking.load(DBBooking.class, cursor.getLong(itemIdColumnIndex));
        if (booking == null) return;

        DBEmployee employee = booking.getEmployee();
        DBCustomer customer = booking.getCustomer();

        DBProductService service = booking.getProductService();

        final String dateTime = LocalizationManager.formatDate(booking.startDate, 524309);

        // The description stays empty when there is no customer; otherwise CustomerAttributes
        // builds it from the customer's custom fields.
        String description = "";
        if(customer != null) {
            Map<String, String> customFields = customer.getCustomFieldsForDescription();
            CustomerAttributes attributes = new CustomerAttributes(customFields);
            description = attributes.getDescription();
        }

        // A missing related record sets null, which clears the text instead of leaving a recycled
        // row's old value.
        customerTextView.setText(customer != null ? customer.getFullName() : null);
        descriptionTextView.setText(description);
        serviceTextView.setText(service != null ? service.name : null);
        dateTextView.setText(dateTime);
        employeeTextView.setText(employee != null ? LocalizationManager.getString(R.string.order_first_provider_name_format,  employee.fullName) : null);

        //Set Click Listener to approve button
        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so the press does nothing if no listener is
                // set. The booking passed is the one loaded when this row was bound.
                if (getListener() != null) {
                    getListener().onAcceptApprovalPressed(booking);
                }
            }
        });

    }


    private class RequiresApprovalCursorAdapter extends CustomCursorAdapter {
        public RequiresApprovalCursorAdapter(CursorFragment cursorFragment, Context context, Cursor cursor) {
            super(cursorFragment, context, cursor);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View retval = super.getView(position, convertView, parent);

            // Even positions get the light color and odd positions the dark one, so positions 0, 1
            // and 2 show light, dark, light. The color is set on every call because convertView
            // may be recycled from a row of the other parity.
            if(position % 2 == 0) {
                retval.setBackgroundColor(getResources().getColor(R.color.ic_theme_colored_background_light_color));
            } else {
                retval.setBackgroundColor(getResources().getColor(R.color.ic_theme_colored_background_dark_color));
            }
            return retval;
        }
    }
}
