/*
 * Shows today's walk-in queue for the current company as a list, with a customer count and an
 * estimated wait time. getDataCursor runs a raw SQL query that puts customers with an appointment
 * first and adds to each row the number of such customers, which bindView subtracts from the row
 * position so walk-ins are numbered from 1. Walk-in data-change broadcasts reload the cursor, and
 * wait-time broadcasts update the wait label. While the fragment is resumed, a main-thread timer
 * rebinds the rows every minute, and onDataDidChange refreshes the count after each load.
 */
package com.velmeren.UI.Modules.Walkin.Subpages.Start;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.ImageTextPlaceholderView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WalkInQueueFragment extends CursorFragment {

    /**
     * Period of the row refresh in milliseconds: 60 000 ms is one minute.
     */
    public static final int UPDATE_LIST_FREQUENCY = 60 * 1000;

    private ListView mListView;
    private TextView mWaitTimeTextView;
    private View mWaitTimeLabelView;
    private TextView mQueueCountTextView;

    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Rebinds the visible rows without querying again, then schedules itself once more, so it
     * keeps firing every minute until onPause removes it. It is only posted from onResume, after
     * onCreateView has set mListView.
     */
    private Runnable mUpdateListRunnable = new Runnable() {
        @Override
        public void run() {
            final CursorAdapter adapter = (CursorAdapter) mListView.getAdapter();
            adapter.notifyDataSetChanged();

            mHandler.postDelayed(mUpdateListRunnable, UPDATE_LIST_FREQUENCY);
        }
    };

    /**
     * Any change to stored walk-in customers triggers a fresh query of the queue.
     */
    private BroadcastReceiver mWalkInDataChange = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            reloadData();
        }
    };

    private BroadcastReceiver mWaitTimeChange = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            // Updates that carry this extra are ignored here; only the plain queue wait time is
            // shown.
            if (intent.hasExtra("CHECK_INS_WAIT_TIME")) {
                return;
            }
            // A missing value falls back to -1, which showQueueWaitTime treats as hidden.
            long waitTimeMillis = intent.getLongExtra("WAIT_TIME_KEY", -1);
            showQueueWaitTime(waitTimeMillis);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_walk_in_queue, container, false);

        mListView = rootView.findViewById(R.id.listView);
        mQueueCountTextView = rootView.findViewById(R.id.queue_customers_count_text_view);
        mWaitTimeTextView = rootView.findViewById(R.id.wait_time_text_view);
        mWaitTimeLabelView = rootView.findViewById(R.id.wait_text_view);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first tick comes one full period after resuming; from then on the runnable reposts
        // itself.
        mHandler.postDelayed(mUpdateListRunnable, UPDATE_LIST_FREQUENCY);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending callback breaks the self-reposting chain while the fragment is
        // paused.
        mHandler.removeCallbacks(mUpdateListRunnable);
    }

    @Override
    protected void observeBroadcasts(boolean shouldObserve) {
        super.observeBroadcasts(shouldObserve);
        // Both receivers are registered or unregistered together, following the flag the base
        // class passes.
        BroadcastManager.observeBroadcast(shouldObserve, SyncableEntity.getDataDidChangeEventName(DBWalkInCustomer.class), mWalkInDataChange);
        BroadcastManager.observeBroadcast(shouldObserve, "WAIT_TIME_UPDATE_ACTION", mWaitTimeChange);
    }

    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        // No request is supplied here; the rows come from the raw query in getDataCursor.
        return null;
    }

    @Override
    protected Cursor getDataCursor(String filter) {
        final int companyId = UserSession.getInstance().getCurrentCompanyId();
        final Date date = DateUtil.beginningOfDay(DateUtil.now());

        // Only numbers are written straight into the SQL, formatted with Locale.US so the digits
        // are plain ASCII.
        final String queuedCustomersSelection = String.format(Locale.US,
                "isDeleted = 0 AND checkInDate >= %d AND checkedOutDateTime IS NULL AND companyId = %d AND (status = %d OR status = %d)",
                date.getTime(),
                companyId,
                DBWalkInCustomer.CheckInStatus.CheckedIn.getStatusId(),
                DBWalkInCustomer.CheckInStatus.NotConfirmed.getStatusId()
        );

        // Counts the queued customers that have an appointment; used as a subquery, it gives the
        // same number on every row.
        final String bookedCustomersOffsetSelection = "SELECT COUNT(*) FROM DBWalkInCustomer WHERE appointmentMId IS NOT NULL AND " + queuedCustomersSelection;

        // ORDER BY appointmentMId IS NULL puts rows with an appointment first, since false (0)
        // sorts before true (1); ties go by check-in time and then by the two names. _id is
        // selected so bindView can load each model.
        final String select = String.format("SELECT _id, (%s) AS queueOffset, checkInDate FROM DBWalkInCustomer WHERE %s ORDER BY appointmentMId IS NULL, checkInDate ASC, parentCustomerName ASC, walkInCustomerName ASC", bookedCustomersOffsetSelection, queuedCustomersSelection);

        return ActiveAndroid.getDatabase().rawQuery(select, null);
    }

    @Override
    protected void onDataDidChange() {
        super.onDataDidChange();
        final CursorAdapter adapter = getCursorAdapter();

        // There is nothing to count before the adapter exists.
        if (adapter == null) return;

        final int dataCount = adapter.getCount();

        // The count includes customers with an appointment: two booked plus three walk-ins shows 5
        // followed by the localized word.
        String text = String.valueOf(dataCount) + " " + LocalizationManager.getString(R.string.customers);
        mQueueCountTextView.setText(text);
    }

    private void showQueueWaitTime(Long waitTimeMillis) {
        // A value of -1 means there is no estimate, so both the label and the value are hidden.
        boolean isHidden = waitTimeMillis == -1;
        int visibility = isHidden ? View.GONE : View.VISIBLE;

        mWaitTimeLabelView.setVisibility(visibility);
        mWaitTimeTextView.setVisibility(visibility);

        if (isHidden) return;

        String text;

        // Milliseconds become whole minutes and any remainder is dropped. For example, 5 400 000
        // ms gives 90 minutes and 1 hour, so the text is "1 hr 30 min", while 1 800 000 ms gives
        // "30 min".
        long waitTime = waitTimeMillis / 60000L;
        long hours = waitTime / 60L;

        if (hours > 0) {
            text = String.format(Locale.US, "%d hr %d min", hours, waitTime % 60L);
        } else {
            text = String.format(Locale.US, "%d min", waitTime);
        }

        mWaitTimeTextView.setText(text);
    }

    /*CursorFragment overrides*/

    @Override
    protected AdapterView getAdapterView() {
        return mListView;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_customer_list, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        // Only the id comes from the cursor; the full customer row is loaded on each bind.
        final long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        final DBWalkInCustomer customer = SyncableEntity.load(DBWalkInCustomer.class, rowId);

        final ImageTextPlaceholderView customerIconView = view.findViewById(R.id.customer_icon);
        final TextView titleTextView = view.findViewById(R.id.customer_title);
        final View appointmentIconView = view.findViewById(R.id.appointment_icon);

        final int queueOffset = cursor.getInt(cursor.getColumnIndex("queueOffset"));
        // Walk-ins are numbered after the booked rows. With queueOffset 2 and three walk-ins at
        // positions 2, 3 and 4, the badges read 1, 2 and 3. Booked rows get zero or negative
        // numbers, but their badge is hidden below and the appointment icon is shown instead.
        final int customerPosition = (cursor.getPosition() - queueOffset);

        customerIconView.setPlaceholderTextSize(18);
        customerIconView.setPlaceholderText(Integer.toString(customerPosition + 1));

        titleTextView.setText(getCustomerName(customer));

        boolean isAppointmentCustomer = customer.appointmentMId != null;
        customerIconView.setVisibility(isAppointmentCustomer ? View.GONE : View.VISIBLE);
        appointmentIconView.setVisibility(isAppointmentCustomer ? View.VISIBLE : View.GONE);
    }


    /**
     * Builds the name from the customerData JSON when it can. It falls back to walkInCustomerName
     * when the JSON is empty, fails to parse, or holds an empty firstName. A missing key yields
     * the localized no-name text, so a customer with no firstName key still goes through the
     * formatter.
     */
    private String getCustomerName(DBWalkInCustomer customer) {
        if (!TextUtils.isEmpty(customer.customerData)) {
            try {
                JSONObject jsonObject = new JSONObject(customer.customerData);

                String stringDefault = LocalizationManager.getString(R.string.no_name);
                String firstName = jsonObject.optString("firstName", stringDefault);
                String lastName = jsonObject.optString("lastName", stringDefault);

                StringBuilder result = new StringBuilder();

                if (TextUtils.isEmpty(firstName)) {
                    return customer.walkInCustomerName;
                } else {
                    String lastNameWithInitial = NameFormatter.formatFirstNameWithLastInitial(firstName, lastName);
                    result.append(lastNameWithInitial);
                }

                return result.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return customer.walkInCustomerName;
    }
}
