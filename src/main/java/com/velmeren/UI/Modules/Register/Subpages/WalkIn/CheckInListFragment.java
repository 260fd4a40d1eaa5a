/*
 * Shows today's walk-in check-ins for the current company as a live queue list and keeps the
 * navigation title showing the estimated queue wait time. getDataCursor builds a raw SQL cursor
 * whose row order and queueOffset column drive the position numbers that bindView computes, and
 * bindView loads each DBWalkInCustomer by _id to fill a cached view holder. Walk-in and booking
 * change broadcasts reload the list, and each reload recomputes the title on a background
 * AsyncTask that can also publish wait times to sync services. Row buttons hand confirm,
 * start-service, add-to-cart, edit and details actions to the host's EventListener. Deletes are
 * done here behind a permission or pincode check.
 */
package com.velmeren.UI.Modules.Register.Subpages.WalkIn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WaitTimeUpdateTask;
import com.velmeren.Syncronization.Specific.WalkInCustomersPutTask;
import com.velmeren.UI.Modules.Booking.Questionnaire.CustomerAnswersPopupFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Components.UserInterceptFrameLayout;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AppearanceManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Relies on CursorFragment to call getDataCursor, createItemView and bindView, and to call
 * onDataDidChange after reloads; it also listens for touches on its root layout so the host can
 * see user activity.
 */
public class CheckInListFragment extends CursorFragment implements UserInterceptFrameLayout.UserActionListener
{
    /**
     * Interval in milliseconds (60000 ms = 60 s) between forced rebinds of the visible rows, so
     * relative check-in times stay current without a database reload.
     */
    public static final int UPDATE_LIST_FREQUENCY = 60000; // 1 minute

    /**
     * Callbacks the host supplies; each click handler here returns without action when no listener
     * is attached.
     */
    public interface EventListener extends ICFragment.EventListener
    {
        void onCustomerDetailsRequested(DBCustomer customer);
        void onStartCustomerService(DBWalkInCustomer walkInCustomer);
        void onAddToCartCustomer(DBWalkInCustomer walkInCustomer);
        void onConfirmCheckIn(DBWalkInCustomer walkInCustomer);
        void onEditCheckIn(DBWalkInCustomer walkInCustomer);
        void onUserAction();
    }

    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Rebinds the visible rows through notifyDataSetChanged and then posts itself again, so one
     * post keeps the refresh repeating until removeCallbacks stops it.
     */
    private Runnable mUpdateListRunnable = new Runnable() {
        @Override
        public void run() {
            ((CursorAdapter) mListView.getAdapter()).notifyDataSetChanged();
            mHandler.postDelayed(mUpdateListRunnable, UPDATE_LIST_FREQUENCY);
        }
    };

    private ListView mListView;

    /**
     * Holds the running title task, so setupTitle can cancel it before starting a new one; it is
     * reset to null when a task finishes normally.
     */
    private AsyncTask<Void, Void, Long> mUpdateTitleTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated root must be a UserInterceptFrameLayout for the cast and the user-action
        // callback to work.
        UserInterceptFrameLayout view = (UserInterceptFrameLayout) inflater.inflate(R.layout.fragment_check_in_list, container, false);
        view.setUserActionListener(this);

        mListView = (ListView)view.findViewById(R.id.listView);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Starts the periodic rebind loop; the first tick comes one full interval after resume,
        // not immediately.
        mHandler.postDelayed(mUpdateListRunnable, UPDATE_LIST_FREQUENCY);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Stops the rebind loop so the runnable no longer fires while the fragment is not visible.
        mHandler.removeCallbacks(mUpdateListRunnable);
    }

    @Override
    protected void observeBroadcasts(boolean observe)
    {
        super.observeBroadcasts(observe);

        // Besides the base class broadcasts, reloads when walk-in customers or bookings change,
        // since rows show appointment data as well.
        BroadcastManager.observeBroadcasts(observe, mWalkInDataChange,
                SyncableEntity.getDataDidChangeEventName(DBWalkInCustomer.class),
                SyncableEntity.getDataDidChangeEventName(DBBooking.class));
    }

    private BroadcastReceiver mWalkInDataChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts may come from a non-UI thread, so the reload is moved onto the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadData();
                }
            });
        }
    };

    @Override
    protected void onDataDidChange() {
        super.onDataDidChange();

        // Skips the title update once the fragment is detached, because the task works through the
        // activity's navigation item.
        if (getActivity() == null) {
            return;
        }

        // Waits 500 ms after each reload before recomputing the title; a burst of reloads inside
        // that window still starts one task per reload, and each new task cancels the previous
        // one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupTitle();
            }
        }, 500);
    }

    /**
     * Rebuilds the title from the current queue wait time; it runs after every data reload through
     * onDataDidChange.
     */
    private void setupTitle()
    {
        // By AsyncTask rules a cancelled task calls onCancelled instead of onPostExecute, so an
        // outdated result never overwrites the title.
        if (mUpdateTitleTask != null) {
            mUpdateTitleTask.cancel(true);
        }

        mUpdateTitleTask = new AsyncTask<Void, Void, Long>() {
            @Override
            protected void onPreExecute() {
                // Shows the plain check-in title while the wait time is computed, so a stale wait
                // time is not left on screen.
                getNavigationItem().setTitle(R.string.app_action_checkin);
            }

            @Override
            protected Long doInBackground(Void... params) {
                // getWaitTime gives a pair: the overall queue wait in milliseconds (first) and a
                // per-customer wait map (second), which may be null.
                Pair<Long, Map<DBWalkInCustomer, Long>> waitTimeResult = DBWalkInCustomer.getWaitTime(null);
                long waitTime = waitTimeResult.first;
                Map<DBWalkInCustomer, Long> customerToWaitTimeMap = waitTimeResult.second;

                // True when any walk-in row has a checkInDate within the last 86,400,000 ms
                // (60000*60*24, one day) of now; the DBWalkInCustomer query here has no isDeleted
                // or company filter.
                boolean hasOldestNotCheckedOutWalkInCustomers = new Select()
                        .from(DBWalkInCustomer.class)
                        .where("? - checkInDate < 60000*60*24", DateUtil.now())
                        .exists();

                // Wait times are only published while the local sync client is not waiting for
                // server updates; otherwise the value is still returned for the title.
                if (!LocalSyncClient.getInstance().isWaitingForUpdatesFromServer()) {

                    if (hasOldestNotCheckedOutWalkInCustomers) {
                        HashMap<Integer, Long> serverCustomerToWaitTimeMap = null;

                        // Rekeys the wait map from entity objects to server ids for the update
                        // task; when the source map is null, null is passed on instead of an empty
                        // map.
                        if (customerToWaitTimeMap != null) {
                            serverCustomerToWaitTimeMap = new HashMap<>();
                            for (Map.Entry<DBWalkInCustomer, Long> entry : customerToWaitTimeMap.entrySet()) {
                                DBWalkInCustomer customer = entry.getKey();
                                Integer customerId = customer.id;
                                // Entries without a server id are skipped, since the server cannot
                                // match them.
                                if (customerId == null) {
                                    continue;
                                }
                                serverCustomerToWaitTimeMap.put(customerId, entry.getValue());
                            }
                        }

                        // Started from inside doInBackground, so this second task runs
                        // independently and is not cancelled with the title task.
                        new WaitTimeUpdateTask(waitTime, serverCustomerToWaitTimeMap).execute();
                    }

                    // Shares the overall wait time with local sync even when no recent check-ins
                    // exist.
                    LocalSyncManager.getInstance().setQueueWaitTime(waitTime);
                }

                return waitTime;
            }

            // A waitTime of -1 leaves only the walk-in name in the title; any other value is shown
            // as hours and minutes.
            @Override
            protected void onPostExecute(Long waitTime) {

                String title = LocalizationManager.getString(R.string.app_name_walk_in);
                if (waitTime != -1) {
                    // Whole minutes, rounded down, then hours. For example 5,400,000 ms gives 90
                    // min and 1 hr, shown as "1 hr 30 min"; 1,500,000 ms gives 25 min and 0 hr,
                    // shown as "25 min".
                    long waitTimeInMin = (waitTime / (1000 * 60));
                    long waitTimeInHr = waitTimeInMin / 60;
                    String waitTimeStr = waitTimeInHr > 0 ?
                            String.format("%d hr %d min", waitTimeInHr, waitTimeInMin % 60) :
                            String.format("%d min", waitTimeInMin);

                    title += " " + LocalizationManager.getString(R.string.wait_time_sub_title,
                            AppearanceManager.hexColorFromResource(R.color.ic_theme_hint_text_color),
                            waitTimeStr);
                }

                // The wait-time subtitle string is filled with a hex color, so the combined title
                // is parsed as HTML to apply it.
                getNavigationItem().setTitle(Html.fromHtml(title));

                // Clearing the field marks that no task is running, so the next setupTitle has
                // nothing to cancel.
                mUpdateTitleTask = null;
            }
        };
        mUpdateTitleTask.execute();
    }

    /**
     * The filter argument is unused; the query always lists today's open check-ins for the current
     * company.
     */
    @Override
    protected Cursor getDataCursor(String filter)
    {
        int companyId = UserSession.getInstance().getCurrentCompanyId();
        // Rows checked in before local midnight today are excluded; the cut-off is compared with
        // checkInDate as epoch milliseconds.
        Date now = DateUtil.beginningOfDay(DateUtil.now());

        // In SQLite, false sorts before true, so rows with an appointment come first; orderMId
        // DESC puts rows with an order ahead of rows whose orderMId is NULL; the third key puts
        // rows that are neither CheckedIn nor NotConfirmed before the waiting ones; ties fall back
        // to earliest check-in, then names.
        String selectClause =   "SELECT _id, (%s) AS queueOffset " +
                                    "FROM DBWalkInCustomer " +
                                    "WHERE %s " +
                                    "ORDER BY appointmentMId IS NULL, orderMId DESC, ((%s)) DESC, checkInDate ASC, parentCustomerName ASC, walkInCustomerName ASC";

        // Open check-in filter shared by the main query and the offset subquery, so both count
        // exactly the same rows.
        String whereClauseNotCheckedOut =   "isDeleted = 0 AND " +
                                            "checkInDate >= %d AND " +
                                            "checkedOutDateTime IS NULL AND " +
                                            "status != %d AND " +
                                            "companyId = %d";

        // Locale.US keeps the numbers as plain ASCII digits in the SQL, whatever the device locale
        // is.
        String whereClauseNotCheckedOutFormatted = String.format(Locale.US, whereClauseNotCheckedOut,
                now.getTime(),
                DBWalkInCustomer.CheckInStatus.OnHold.getStatusId(),
                companyId);

        // Matches rows that are not waiting in line, meaning neither CheckedIn nor NotConfirmed.
        String subQueueWhereClause = String.format(Locale.US, "status != %d AND status != %d",
                DBWalkInCustomer.CheckInStatus.CheckedIn.getStatusId(),
                DBWalkInCustomer.CheckInStatus.NotConfirmed.getStatusId());

        // Counts open rows that sort ahead of the waiting queue: appointments plus non-waiting
        // rows. The same total is attached to every row as queueOffset.
        String subQueryClause = String.format("SELECT COUNT(*) FROM DBWalkInCustomer WHERE ((%s) OR appointmentMId IS NOT NULL) AND %s", subQueueWhereClause, whereClauseNotCheckedOutFormatted);
        // Placeholders are filled in order: the count subquery as the queueOffset column, the
        // open-row filter as WHERE, and the non-waiting condition as the third ORDER BY key.
        String query = String.format(selectClause, subQueryClause, whereClauseNotCheckedOutFormatted, subQueueWhereClause);
        return ActiveAndroid.getDatabase().rawQuery(query, null);
    }

    /**
     * Returns null because loading goes through the raw query in getDataCursor.
     */
    @Override
    protected CursorRequest getCursorRequest() {
        return null;
    }

    @Override
    protected AdapterView getAdapterView() {
        return mListView;
    }

    /**
     * Only inflates the row; the view holder is created on the first bindView for that view.
     */
    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.item_check_in, parent, false);
    }

    /**
     * Caches the row's child views in the row's tag, so recycled rows skip repeated findViewById
     * lookups.
     */
    private static class CheckInViewHolder
    {
        TextView nameTextView;
        TextView phoneTextView;
        TextView appointmentStartTextView;
        LinearLayout customerAnswersContainer;
        MaterialGlyphView employeePreferenceIconView;
        TextView serviceProviderTextView;
        ViewGroup servicesLayout;
        Button deleteButton;
        Button editButton;
        ViewGroup checkInLayout;
        View checkInLabel;
        TextView statusTextView;
        TextView statusControlButton;
        View addedToCartLayout;
        MaterialGlyphView statusIconView;
        TextView queuePositionTextView;

        CheckInViewHolder(View root)
        {
            checkInLayout = (ViewGroup) root.findViewById(R.id.checkInLayout);
            nameTextView = (TextView) root.findViewById(R.id.nameTextView);
            phoneTextView = (TextView) root.findViewById(R.id.phoneTextView);
            appointmentStartTextView = (TextView) root.findViewById(R.id.appointmenStartTextView);
            customerAnswersContainer = (LinearLayout) root.findViewById(R.id.customer_answers_container);
            employeePreferenceIconView = (MaterialGlyphView) root.findViewById(R.id.employee_preference_icon_view);
            serviceProviderTextView = (TextView) root.findViewById(R.id.serviceProviderTextView);
            servicesLayout = (ViewGroup) root.findViewById(R.id.servicesLayout);
            deleteButton = (Button) root.findViewById(R.id.deleteButton);
            editButton = (Button) root.findViewById(R.id.editButton);
            checkInLabel = root.findViewById(R.id.checkInLabel);
            statusTextView = (TextView)root.findViewById(R.id.statusTextView);
            statusControlButton = (TextView)root.findViewById(R.id.statusControlButton);
            addedToCartLayout = root.findViewById(R.id.addedToCartLayout);
            statusIconView = (MaterialGlyphView) root.findViewById(R.id.statusIconView);
            queuePositionTextView = (TextView) root.findViewById(R.id.queuePositionTextView);
        }
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor)
    {
        // Recycled rows reuse their holder; a new row builds one and stores it in the tag.
        CheckInViewHolder holder = (CheckInViewHolder) view.getTag();
        if (holder == null) {
            holder = new CheckInViewHolder(view);
            view.setTag(holder);
        }

        final long id = cursor.getLong(cursor.getColumnIndex("_id"));

        // queueOffset counts the rows sorted ahead of the waiting queue
        int queueOffset = cursor.getInt(cursor.getColumnIndex("queueOffset"));
        // Position is 1-based inside the waiting queue. For example, with queueOffset 3 the row at
        // cursor position 3 shows 1 and position 4 shows 2; rows ahead of the queue get zero or
        // negative values, but those rows hide the number.
        int queuePosition = cursor.getPosition() - queueOffset + 1;

        // Each row loads the full entity by _id because the cursor carries only _id and
        // queueOffset.
        final DBWalkInCustomer walkInCustomer = SyncableEntity.load(DBWalkInCustomer.class, id);

        final DBEmployee employee = walkInCustomer.getEmployee();

        // Without the VIEW_CUSTOMER permission, the hide flag is passed to both the name and the
        // phone formatting.
        boolean shouldHideDetails = !DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.VIEW_CUSTOMER);
        String parentCustomerFormattedName = getParentCustomerIndicator(walkInCustomer);
        String formattedText = String.format("%s %s", walkInCustomer.getWalkInCustomerName(shouldHideDetails), parentCustomerFormattedName);

        holder.nameTextView.setText(Html.fromHtml(formattedText), TextView.BufferType.SPANNABLE);
        holder.nameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() == null) {
                    return;
                }

                DBCustomer customer = walkInCustomer.getCustomer();

                getListener().onCustomerDetailsRequested(customer);
            }
        });

        // An appointment row shows the booking start time instead of the phone number; a walk-in
        // row shows the phone number.
        final DBBooking appointment = walkInCustomer.getAppointment();
        if (appointment != null) {
            String startDate;
            if (appointment.startDate != null) {
                java.sql.Date sqlDate = new java.sql.Date(appointment.startDate.getTime());
                startDate = LocalizationManager.formatDate(sqlDate, DateUtils.FORMAT_SHOW_TIME);
            } else {
                startDate = LocaleHelper.UNKNOWN;
            }
            holder.appointmentStartTextView.setText(startDate);
            holder.phoneTextView.setText(null);
        } else {
            holder.phoneTextView.setText(LocalizationManager.formatPhoneNumber(walkInCustomer.walkInCustomerCellPhone, shouldHideDetails));
            holder.appointmentStartTextView.setText(null);
        }

        // Whichever of the two fields ended up empty is hidden, so recycled rows don't keep stale
        // text.
        holder.appointmentStartTextView.setVisibility(holder.appointmentStartTextView.length() == 0 ? View.GONE : View.VISIBLE);
        holder.phoneTextView.setVisibility(holder.phoneTextView.length() == 0 ? View.GONE : View.VISIBLE);

        // Questionnaire answers come from the booking when there is one, otherwise from the
        // walk-in; the popup opened by the click uses the same source.
        boolean hasCustomerAnswers = appointment != null ? appointment.hasCustomerAnswers() : walkInCustomer.hasCustomerAnswers();
        holder.customerAnswersContainer.setVisibility(hasCustomerAnswers ? View.VISIBLE : View.GONE);
        holder.customerAnswersContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerAnswersPopupFragment fragment = new CustomerAnswersPopupFragment();

                if (appointment != null) {
                    fragment.setBooking(appointment);
                } else {
                    fragment.setCheckIn(walkInCustomer);
                }

                PopupFragment.show(getFragmentManager(), fragment);
            }
        });



        // Null preference shows no icon; true shows a filled favorite icon and false shows its
        // outline.
        if (walkInCustomer.employeePreference == null) {
            holder.employeePreferenceIconView.setIcon(null);
        } else {
            int icon = walkInCustomer.employeePreference ? R.string.ic_favorite : R.string.ic_favorite_border;
            holder.employeePreferenceIconView.setIcon(icon);
        }

        String status = "";
        if (employee != null) {
            // A provider not available at the current moment gets the provider_ns note after their
            // name.
            if (!employee.isAvailableAt(new Date())) {
                status = LocalizationManager.getString(R.string.provider_ns);
            }

            // Without an assigned employee the text is empty, so the provider line is hidden just
            // below.
            formattedText = String.format("%s  <font color='%s'>%s<font>",
                    employee.fullName,
                    AppearanceManager.hexColorFromResource(R.color.text_title_light),
                    status);
        } else {
            formattedText = "";
        }

        holder.serviceProviderTextView.setText(Html.fromHtml(formattedText), TextView.BufferType.SPANNABLE);
        holder.serviceProviderTextView.setVisibility(holder.serviceProviderTextView.length() == 0 ? View.GONE : View.VISIBLE);

        // Service rows are rebuilt from scratch on each bind, since the view may be recycled from
        // another customer.
        holder.servicesLayout.removeAllViews();

        for (DBProductService product : walkInCustomer.getServices()) {
            if (product == null) {
                continue;
            }

            View itemView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.item_check_in_service_name, holder.servicesLayout, false);

            holder.servicesLayout.addView(itemView);

            TextView serviceTextView = (TextView) itemView.findViewById(R.id.serviceTextView);

            // A single service shows just its name; otherwise each name is numbered by the child
            // count after adding, so the first shown service is 1. Null services are skipped and
            // not numbered, but the one-service test counts the whole list.
            serviceTextView.setText(
                    walkInCustomer.getServices().size() == 1 ? product.name :
                            String.format(Locale.US, "%d. %s", holder.servicesLayout.getChildCount(), product.name));

            serviceTextView.setVisibility(serviceTextView.length() == 0 ? View.GONE : View.VISIBLE);
        }

        // Status-dependent views are set after the common fields; the queue position is needed
        // only for waiting rows.
        bindCheckInState(holder, walkInCustomer, queuePosition);

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCheckInIfPermissible(walkInCustomer);
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() == null) {
                    return;
                }

                getListener().onEditCheckIn(walkInCustomer);
            }
        });
    }

    private String getParentCustomerIndicator(DBWalkInCustomer walkInCustomer)
    {
        String parentCustomerFormattedName = "";
        DBCustomer customer = walkInCustomer.getCustomer();
        if (customer == null) {
            return parentCustomerFormattedName;
        }

        DBCustomer parentCustomer = customer.getParentCustomer();
        if (parentCustomer == null) {
            return parentCustomerFormattedName;
        }

        String parentCustomerName = parentCustomer.firstName;
        if (parentCustomerName != null) {
            parentCustomerFormattedName = String.format("<font color='%s'>(w/%s)<font>", AppearanceManager.hexColorFromResource(R.color.text_title_light), parentCustomerName);
        }
        return parentCustomerFormattedName;
    }

    /**
     * Sets the status area, queue badge and main action button from the walk-in's status, then
     * overrides the icon for appointment rows.
     */
    private void bindCheckInState(CheckInViewHolder holder, final DBWalkInCustomer walkInCustomer, int queuePosition)
    {
        boolean isNotConfirmed = walkInCustomer.status == DBWalkInCustomer.CheckInStatus.NotConfirmed.getStatusId();
        // NotConfirmed rows get the online order background; every other row is reset to
        // transparent so recycled views lose it.
        int backgroundRes = isNotConfirmed ? R.color.online_order_bg : android.R.color.transparent;
        holder.checkInLayout.setBackgroundColor(getActivity().getResources().getColor(backgroundRes));

        // Each handled branch sets every view it controls, because rows are recycled between
        // statuses.
        switch (DBWalkInCustomer.CheckInStatus.fromWalkInStatus(walkInCustomer.status)) {
            case CheckedIn:
            case NotConfirmed:
            {
                holder.queuePositionTextView.setVisibility(View.VISIBLE);
                holder.queuePositionTextView.setText(Integer.toString(queuePosition));

                holder.statusIconView.setVisibility(View.GONE);

                // Waiting rows show how long ago the customer checked in; this is what the
                // one-minute rebind loop keeps current.
                CharSequence relativeTimeSpan = walkInCustomer.checkInDate == null ? "" :
                        DateUtils.getRelativeTimeSpanString(walkInCustomer.checkInDate.getTime());

                holder.statusTextView.setText(relativeTimeSpan);
                holder.checkInLabel.setVisibility(View.VISIBLE);

                holder.statusControlButton.setVisibility(View.VISIBLE);

                // The button reads Confirm for an unconfirmed check-in and Start Service for a
                // confirmed one, matching the actions chosen in getStatusControlListener.
                String confirmButtonText = isNotConfirmed ?
                        LocalizationManager.getString(R.string.check_in_confirm) :
                        LocalizationManager.getString(R.string.check_in_start_service);

                holder.statusControlButton.setText(confirmButtonText);
                holder.statusControlButton.setTextColor(getResources().getColor(R.color.ic_theme_default_text_color));
                holder.statusControlButton.setBackgroundResource(R.drawable.shape_rect_rounded_light_default);

                holder.addedToCartLayout.setVisibility(View.GONE);
                break;
            }

            case InService:
                holder.queuePositionTextView.setVisibility(View.GONE);

                holder.statusIconView.setVisibility(View.VISIBLE);
                holder.statusIconView.setText(R.string.ic_airline_seat_recline_normal);

                holder.statusTextView.setText(LocalizationManager.getString(R.string.in_service));
                holder.checkInLabel.setVisibility(View.GONE);

                holder.statusControlButton.setVisibility(View.VISIBLE);
                holder.statusControlButton.setText(LocalizationManager.getString(R.string.check_in_add_to_cart));
                holder.statusControlButton.setTextColor(getResources().getColor(android.R.color.white));
                holder.statusControlButton.setBackgroundResource(R.drawable.shape_rect_rounded_secondary);

                holder.addedToCartLayout.setVisibility(View.GONE);
                break;

            // Done with an order shows the cart icon and the added-to-cart badge and hides the
            // button; Done without an order offers add to cart again.
            case Done:
                boolean hasOrder = walkInCustomer.orderMId != null;

                holder.queuePositionTextView.setVisibility(View.GONE);

                holder.statusIconView.setVisibility(View.VISIBLE);
                holder.statusIconView.setText(hasOrder ? R.string.ic_shopping_cart : R.string.ic_airline_seat_recline_normal);

                holder.statusTextView.setText(LocalizationManager.getString(R.string.action_done));
                holder.checkInLabel.setVisibility(View.GONE);

                // Hiding the button when an order exists keeps a finished customer from being
                // added to a cart twice from this row.
                holder.statusControlButton.setVisibility(hasOrder ? View.GONE : View.VISIBLE);
                holder.statusControlButton.setText(LocalizationManager.getString(R.string.check_in_add_to_cart));
                holder.statusControlButton.setTextColor(getResources().getColor(android.R.color.white));
                holder.statusControlButton.setBackgroundResource(R.drawable.shape_rect_rounded_secondary);

                holder.addedToCartLayout.setVisibility(hasOrder ? View.VISIBLE : View.GONE);
                break;
        }

        // Appointment rows always show the calendar icon and never a queue number, whatever branch
        // ran above.
        if (walkInCustomer.getAppointment() != null) {
            holder.statusIconView.setText(R.string.ic_date_range);
            holder.statusIconView.setVisibility(View.VISIBLE);
            holder.queuePositionTextView.setVisibility(View.GONE);
        }

        // A new listener is attached on every bind so the click acts on this row's customer.
        holder.statusControlButton.setOnClickListener(getStatusControlListener(walkInCustomer));
    }

    /**
     * The status is read at click time, not bind time, so a change made after binding decides
     * which callback runs.
     */
    private View.OnClickListener getStatusControlListener(final DBWalkInCustomer walkInCustomer)
    {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() == null) {
                    return;
                }

                // NotConfirmed confirms, InService or Done adds to cart, and any other status,
                // including CheckedIn, starts service.
                if (walkInCustomer.status == DBWalkInCustomer.CheckInStatus.NotConfirmed.getStatusId()) {
                    getListener().onConfirmCheckIn(walkInCustomer);
                } else if (walkInCustomer.status == DBWalkInCustomer.CheckInStatus.InService.getStatusId() ||
                        walkInCustomer.status == DBWalkInCustomer.CheckInStatus.Done.getStatusId()) {
                    getListener().onAddToCartCustomer(walkInCustomer);
                } else {
                    getListener().onStartCustomerService(walkInCustomer);
                }
            }
        };
    }

    /**
     * Deletion runs only after PincodeDialog grants the permission to remove walk-ins from the
     * queue, for the current user or through an entered pincode; deleteCheckIn runs only in the
     * success callback.
     */
    private void deleteCheckInIfPermissible(final DBWalkInCustomer walkInCustomer)
    {
        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(),
                DBAccessPermissionRules.ALLOW_DELETE_WALK_IN_CUSTOMERS_FROM_QUEUE,
                R.string.enter_managers_pincode_to_delete_walk_in_customers_from_queue,
                R.string.user_has_no_permissions_to_delete_walk_in_customers_from_queue,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee object) {
                        deleteCheckIn(walkInCustomer);
                    }
                }, getFragmentManager());
    }

    /**
     * Marks the walk-in deleted by the current user, syncs it, and returns any linked appointment
     * to not-checked-in.
     */
    private void deleteCheckIn(final DBWalkInCustomer walkInCustomer)
    {
        DBEmployee currentUser = DBEmployee.getCurrentUser();
        // Without a current user there is no id to record as the deleter, so nothing is changed.
        if (currentUser == null) {
            return;
        }

        // A walk-in tied to an order must be removed from the order first; the toast says so and
        // the row stays.
        if (walkInCustomer.orderMId != null) {
            ICAlertDialog.toastError(R.string.remove_from_order_to_edit_delete);
            return;
        }

        // Marks the row deleted and saves it with a change notification instead of removing the
        // database row, so the list's isDeleted = 0 filter drops it.
        walkInCustomer.deleteBy(currentUser.id);
        walkInCustomer.saveAndNotifyChanges();

        // Only rows that already have a server id are pushed to the server here.
        if (walkInCustomer.id != null) {
            WalkInCustomersPutTask.runInBackground(walkInCustomer);
        }

        // Unless the appointment is already checked out, every part of the booking is set back to
        // NotCheckedIn, so the appointment can be checked in again.
        DBBooking appointment = walkInCustomer.getAppointment();
        if (appointment != null && appointment.getStatus() != DBBooking.BookingStatus.CheckedOut) {
            for (DBBooking booking : appointment.getAllParts()) {
                booking.saveWithStatus(DBBooking.BookingStatus.NotCheckedIn);
            }
        }
    }

    /**
     * Narrows the base listener to this fragment's EventListener; a host whose listener is some
     * other type would make this cast fail.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /**
     * Forwards touches caught by the root layout to the host, when a listener is attached.
     */
    @Override
    public void onUserAction() {
        if (getListener() != null) {
            getListener().onUserAction();
        }
    }
}
