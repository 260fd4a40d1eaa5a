/*
 * Lists waitlisted bookings from a cursor and lets the user open one with a tap or delete one with
 * a long press. getCursorRequest selects bookings that have no cancel date, are not deleted, have
 * the Waitlist status and end after the current time, ordered by creationDate. The CursorFragment
 * base fills the list through getAdapterView, createItemView and bindView. Every handler and every
 * row reloads its DBBooking from the row's _id column rather than reading cursor fields. A tap
 * passes the booking to the listener. A long press asks for confirmation, then marks the booking
 * deleted, saves it and broadcasts a DBBooking data change.
 */
package com.velmeren.UI.Modules.Booking.Waitlist;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class BookingWailtlistListFragment extends CursorFragment {
    private ListView mListView;

    /**
     * getListener casts to this type, so any listener set on this fragment must implement it or
     * the cast throws.
     */
    public interface EventListener extends ICFragment.EventListener
    {
        void onBookingSelected(DBBooking booking);
    }

    @Override
    public BookingWailtlistListFragment.EventListener getListener() {
        return (BookingWailtlistListFragment.EventListener)super.getListener();
    }

    public BookingWailtlistListFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_waitlist_list, container, false);

        mListView = (ListView) rootView.findViewById(R.id.listView);
        mListView.setOnItemClickListener(mOnItemClickListener);

        mListView.setLongClickable(true);
        mListView.setOnItemLongClickListener(mOnItemLongClickListener);

        return rootView;
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(getListener() != null) {
                Cursor cursor = BookingWailtlistListFragment.this.getCursor();
                if (cursor == null) {
                    return;
                }

                // The list position is used directly as the cursor row; a position the cursor
                // cannot reach ends the click with nothing done.
                if (!cursor.moveToPosition(position)) {
                    return;
                }

                // Rows from a cursor without an _id column are ignored.
                int idColumnIndex = cursor.getColumnIndex("_id");
                if (idColumnIndex < 0) {
                    return;
                }

                // The listener gets the booking loaded by id, not the cursor's column values.
                DBBooking booking = DBBooking.load(DBBooking.class, cursor.getLong(idColumnIndex));
                if (BookingWailtlistListFragment.this.getListener() != null) {
                    BookingWailtlistListFragment.this.getListener().onBookingSelected(booking);
                }
            }
        }
    };

    /**
     * Only the delete button acts; cancel has a null listener, so the booking is left untouched.
     */
    private void deleteItemFromWaitlist(final DBBooking booking) {
        ICAlertDialog.confirm(R.string.delete_waitlist_item, null,
                R.string.app_general_delete, R.string.app_general_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marking must come before saveWithRelations so the saved state includes
                        // it; the broadcast then announces that DBBooking data changed.
                        booking.markAsDeleted();
                        booking.saveWithRelations();
                        IntentBuilder.dataDidChange(DBBooking.class).broadcast();
                    }
                }, null);
    }

    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning false leaves the long press unconsumed when the row cannot be resolved;
            // true means the confirmation was shown.
            Cursor cursor = BookingWailtlistListFragment.this.getCursor();
            if (cursor == null) {
                return false;
            }

            if (!cursor.moveToPosition(position)) {
                return false;
            }

            int idColumnIndex = cursor.getColumnIndex("_id");
            if (idColumnIndex < 0) {
                return false;
            }

            DBBooking booking = DBBooking.load(DBBooking.class, cursor.getLong(idColumnIndex));
            deleteItemFromWaitlist(booking);
            return true;
        }
    };

    @Override
    protected CursorRequest getCursorRequest() {
        // The two arguments fill the placeholders in order. The first is the Waitlist status id as
        // a string. The second is the current time in milliseconds, fixed when the request is
        // built, so only bookings whose endDate is after that moment match.
        return new CursorRequest(DBBooking.class, null,
                "cancelDates IS NULL AND isDeleted = 0 AND statusId = ? AND endDate > ?",
                new String[]{ String.valueOf(DBBooking.BookingStatus.Waitlist.getId()), String.valueOf(DateUtil.timeInMillis())},
                "creationDate");
    }

    @Override
    protected AdapterView getAdapterView() {
        return mListView;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        // Reuses the checkout row layout; bindView fills in its text.
        return LayoutInflater.from(context).inflate(R.layout.item_booking_checkout_list, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        TextView dateTextView = (TextView) view.findViewById(R.id.date_text_view);
        TextView customerTextView = (TextView) view.findViewById(R.id.customer_text_view);
        TextView employeeTextView = (TextView) view.findViewById(R.id.employee_text_view);
        TextView notesTextView = (TextView) view.findViewById(R.id.notes_text_view);
        TextView titleTextView = (TextView) view.findViewById(R.id.title_text_view);
        View notesContainer = view.findViewById(R.id.notes_container);

        // On either early return a reused row view keeps the text it showed before.
        int idColumnIndex = cursor.getColumnIndex("_id");
        if (idColumnIndex < 0) {
            return;
        }

        DBBooking booking = DBBooking.load(DBBooking.class, cursor.getLong(idColumnIndex));

        if (booking == null) {
            return;
        }

        DBEmployee employee = booking.getEmployee();
        DBCustomer customer = booking.getCustomer();
        DBProductService productService = booking.getProductService();
        DBCustomerNote customerNote = booking.getCustomerNote();

        // Gives start and end joined by " - ", then a newline and the service name; with no
        // service the second line is empty.
        String dateAndTime = String.format("%s - %s\n%s",
                LocalizationManager.formatDate(booking.startDate, 524308),
                LocalizationManager.formatDate(booking.endDate, 524308),
                productService != null ? productService.name : "");

        dateTextView.setText(dateAndTime);

        customerTextView.setText(customer != null ? customer.getFullName() : null);
        employeeTextView.setText(employee != null ? employee.fullName : null);
        notesTextView.setText(customerNote != null ? customerNote.note : null);
        // Localized "notes" label followed by a colon.
        titleTextView.setText(String.format("%s%s", LocalizationManager.getString(R.string.notes), ":"));
        // The notes block is hidden when there is no note or its text is empty.
        notesContainer.setVisibility(customerNote == null || TextUtils.isEmpty(customerNote.note) ? View.GONE : View.VISIBLE);
    }
}
