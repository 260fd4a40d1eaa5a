/*
 * Shows one row per check-in built from the given customers, where staff pick a service provider
 * and/or a service for each row or tick an existing appointment, then hand the chosen check-ins to
 * the listener. With booking enabled on the current company, it first asks the local sync client
 * for the customers' appointments, turning matched bookings into appointment check-ins and the
 * remaining customers into plain check-ins; otherwise, or on an empty or failed lookup, every
 * customer becomes a plain check-in. The adapter owns the check-in list, the selected subset and a
 * wait-time map keyed by check-in mobile id. The wait-time broadcast fills that map, and any
 * picker change clears it and requests fresh times. The next button stays disabled until something
 * is selected and, when services are offered, every check-in has a service or an appointment.
 */
package com.velmeren.UI.Modules.Walkin.Subpages.ServiceProvider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncClient;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialCheckBox;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class WalkInSelectServiceProviderFragment extends ICFragment {
    /**
     * Callbacks to the host; onServiceProvidersSelected receives the adapter's own selected list,
     * not a copy made here.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onCancelButtonPressed();
        void onServiceProvidersSelected(List<DBWalkInCustomer> checkIns);
    }

    private List<DBCustomer> mCustomers;
    public List<DBCustomer> getCustomers() {
        return mCustomers;
    }
    /**
     * Before the view exists invalidateView returns at once, and onViewCreated builds the rows
     * instead; after that, each call rebuilds the adapter and, with booking enabled, repeats the
     * appointment lookup.
     */
    public void setCustomers(List<DBCustomer> customers) {
        mCustomers = customers;
        invalidateView();
    }

    private RecyclerView mGuestsRecyclerView;
    private Button mNextButton;
    /**
     * Wait overlay, visible only while the appointment lookup is pending.
     */
    private View mWaitContainer;

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        BroadcastManager.observeBroadcast(observe, "WAIT_TIME_UPDATE_ACTION", mWaitTimeChange);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View frag = inflater.inflate(R.layout.fragment_walk_in_service_provider, container, false);

        mWaitContainer = frag.findViewById(R.id.waitContainer);

        mGuestsRecyclerView = frag.findViewById(R.id.guestsRecyclerView);
        mGuestsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mNextButton = frag.findViewById(R.id.next_button);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventListener listener = getListener();
                if(listener!=null){
                    // The adapter is still null while the appointment lookup is pending, so
                    // pressing next then does nothing.
                    CustomersAdapter customersAdapter = (CustomersAdapter) mGuestsRecyclerView.getAdapter();
                    if(customersAdapter!=null){
                        listener.onServiceProvidersSelected(customersAdapter.getSelectedCheckIns());
                    }
                }
            }
        });

        getNavigationItem().setTitle(getString(R.string.select_service_options));

        // The cancel button sits on the left of the navigation bar and only forwards to the
        // listener.
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventListener listener = getListener();
                if(listener!=null){
                    listener.onCancelButtonPressed();
                }
            }
        });
        getNavigationItem().setLeftButton(cancelButton);

        return frag;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view now exists, so customers set before inflation are turned into rows here.
        invalidateView();
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    private void invalidateView(){
        if(getView()==null){
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        // A missing company counts as booking disabled and skips the appointment lookup.
        if (company != null && company.bookingEnabled) {
            checkIfCustomerHasAppointments();
        } else {
            initAdapter(checkInsFromCustomers(mCustomers));
        }
    }

    /**
     * A null provider or service list tells every row to hide that picker. Because mAdapter is
     * assigned only after the constructor returns, the constructor's own invalidateNextButton call
     * still sees the previous adapter or null; the call at the end is the one that reflects the
     * new rows.
     */
    private void initAdapter(List<DBWalkInCustomer> checkIns) {
        DBWalkIn currentWalkIn = DBWalkIn.currentWalkIn();

        List<DBEmployee> serviceProviders = null;
        List<DBProductService> productServices = null;

        if (currentWalkIn != null && currentWalkIn.enableServiceProvider) {
            serviceProviders = DBEmployee.getScheduledServiceProviders();
        }

        if (currentWalkIn != null && currentWalkIn.enableService) {
            // Only services sold online are offered, sorted by name; while services are on, next
            // stays disabled until invalidateNextButton allows it.
            productServices = DBProductService.getCurrentServicesSelection().and("sellOnline = 1").orderBy("name ASC").execute();
            mNextButton.setEnabled(false);
        }

        mAdapter = new CustomersAdapter(checkIns, serviceProviders, productServices);
        mGuestsRecyclerView.setAdapter(mAdapter);
        invalidateNextButton();
    }

    /**
     * Every check-in gets the same timestamp. A customer whose check-in constructor throws is
     * logged, reported in an error dialog under their full name (or the no-name string) and
     * skipped, so the result can be shorter than the input; an empty input gives an empty list.
     */
    private List<DBWalkInCustomer> checkInsFromCustomers(List<DBCustomer> customers) {
        List<DBWalkInCustomer> checkIns = new ArrayList<>();
        Date now = DateUtil.sqlNow();

        for (final DBCustomer customer : customers) {
            DBWalkInCustomer checkIn;
            try {
                checkIn = new DBWalkInCustomer(customer, now);
            } catch (Exception error) {
                LogManager.log(error);
                String customerName = LocalizationManager.getString(R.string.no_name);
                if (!TextUtils.isEmpty(customer.fullName)) {
                    customerName = customer.fullName;
                }
                String message = LocalizationManager.getString(R.string.walkin_checkin_failed, customerName);
                ICAlertDialog.error(message);
                continue;
            }
            checkIns.add(checkIn);
        }
        return checkIns;
    }

    private CustomersAdapter mAdapter;

    /**
     * The overlay is hidden again on both the success and error paths, each of which ends in
     * initAdapter.
     */
    private void checkIfCustomerHasAppointments() {
        mWaitContainer.setVisibility(View.VISIBLE);

        Callback<List<DBBooking>> callback = new Callback<List<DBBooking>>() {
            @Override
            public void onSuccess(List<DBBooking> bookings) {
                // An empty answer goes through onError with null, so no toast is shown and every
                // customer becomes a plain check-in.
                if (bookings == null || bookings.size() == 0) {
                    onError(null);
                    return;
                }
                List<DBWalkInCustomer> checkIns = new ArrayList<>();
                Date now = DateUtil.sqlNow();
                for (final DBBooking booking : bookings) {
                    // Bookings are matched to customers by id; a booking for a customer not in
                    // mCustomers is skipped, and a customer with two bookings gets two appointment
                    // rows.
                    DBCustomer customer = ListHelper.firstOrDefault(mCustomers, new ListHelper.ItemDelegate<DBCustomer, Boolean>() {
                        @Override
                        public Boolean getItem(DBCustomer customer) {
                            return (customer.id != null && customer.id.equals(booking.customerId));
                        }
                    });
                    if (customer == null) {
                        continue;
                    }
                    DBWalkInCustomer checkIn;
                    try {
                        checkIn = new DBWalkInCustomer(customer, now);
                        checkIn.setAppointment(booking);
                        checkIns.add(checkIn);
                    } catch (Exception error) {
                        LogManager.log(error);
                        String customerName = LocalizationManager.getString(R.string.no_name);
                        if (!TextUtils.isEmpty(customer.fullName)) {
                            customerName = customer.fullName;
                        }
                        String message = LocalizationManager.getString(R.string.walkin_checkin_failed, customerName);
                        ICAlertDialog.error(message);
                    }
                }

                // The leftover customers are those whose mobile id matches no appointment
                // check-in; a customer whose appointment check-in failed to build is therefore
                // tried again as a plain check-in.
                List<DBCustomer> walkInCustomers = ListHelper.filter(mCustomers, new ListHelper.ItemDelegate<DBCustomer, Boolean>() {
                    @Override
                    public Boolean getItem(final DBCustomer customer) {
                        DBWalkInCustomer appointmentCheckIn = ListHelper.firstOrDefault(checkIns, new ListHelper.ItemDelegate<DBWalkInCustomer, Boolean>() {
                            @Override
                            public Boolean getItem(DBWalkInCustomer walkIn) {
                                return Objects.equals(walkIn.customerMId, customer.mobileId);
                            }
                        });
                        return appointmentCheckIn == null;
                    }
                });

                checkIns.addAll(checkInsFromCustomers(walkInCustomers));
                // Appointment rows come first, then plain rows, in customer order.
                initAdapter(checkIns);
                mWaitContainer.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception error) {
                // A null error only comes from the empty-result path above, so the toast appears
                // only for real failures.
                if (error != null) {
                    LogManager.log(error);
                    ICAlertDialog.toastError(R.string.error_appointment_check_in);
                }
                List<DBWalkInCustomer> checkIns = checkInsFromCustomers(mCustomers);
                initAdapter(checkIns);
                mWaitContainer.setVisibility(View.GONE);
            }
        };

        LocalSyncClient.getInstance().requestAppointmentsForCustomers(mCustomers, callback);
    }

    /**
     * The extra is a JSON object mapping a check-in mobile id to its wait time in milliseconds,
     * where -1 means unknown; entries overwrite matching keys in the map and all rows are redrawn.
     * Broadcasts that arrive before an adapter exists are dropped, and on a JSON error the entries
     * read before it stay in the map.
     */
    private BroadcastReceiver mWaitTimeChange = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            final String checkInsWaitTime = intent.getStringExtra("CHECK_INS_WAIT_TIME");
            if(mAdapter != null && checkInsWaitTime != null) {
                try {
                    JSONObject waitTimeJson = new JSONObject(checkInsWaitTime);
                    Iterator<String> keys = waitTimeJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Long value = waitTimeJson.getLong(key);
                        mAdapter.mCheckInsWaitTimeMap.put(Long.valueOf(key), value);
                    }
                    mAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Example: two check-ins with services offered, one with an appointment and one with no
     * service chosen, leaves next disabled even if only the appointment row is selected, because
     * the loop checks every check-in, not just the selected ones.
     */
    private void invalidateNextButton(){
        if(mAdapter==null || getView()==null){
            return;
        }

        boolean enable = true;

        if (mAdapter.mSelectedCheckIns.isEmpty()) {
            enable = false;
        } else {
            // A null or empty service list means services are off, so any non-empty selection
            // enables next.
            boolean isProductServiceEnabled = mAdapter.mProductServices != null && !mAdapter.mProductServices.isEmpty();
            for (DBWalkInCustomer checkIn : mAdapter.mCheckIns) {
                if(isProductServiceEnabled){
                    boolean checkInHasProductService = !checkIn.getServicesIds().isEmpty();
                    if (!checkInHasProductService && checkIn.getAppointment() == null) {
                        enable = false;
                        break;
                    }
                }
            }
        }
        mNextButton.setEnabled(enable);
    }

    /**
     * One listener per bound row; it writes picker values back into that row's check-in.
     */
    private class CheckInsFormItemListener extends FormItem.SimpleListener {
        private final CheckInViewHolder mViewHolder;
        private final DBWalkInCustomer mCheckIn;

        CheckInsFormItemListener(CheckInViewHolder viewHolder, DBWalkInCustomer checkIn) {
            this.mViewHolder = viewHolder;
            this.mCheckIn = checkIn;
        }

        @Override
        public void onFormItemValueChanged(FormItem formItem, Object value) {
            if (formItem ==mViewHolder.serviceProvidersFormItem) {
                // Clearing the picker or any non-employee value sets employeeId to null.
                mCheckIn.employeeId = (value instanceof DBEmployee) ? ((DBEmployee)value).id : null;
            }

            if (formItem ==mViewHolder.productServicesFormItem) {
                Integer serviceId = null;
                if (value instanceof DBProductService) {
                    serviceId = ((DBProductService)value).id;
                }
                // Each check-in holds exactly one service; choosing none stores a single null id.
                ArrayList<Integer> serviceIds = new ArrayList<>();
                serviceIds.add(serviceId);
                mCheckIn.setServicesIds(serviceIds);
                invalidateNextButton();
            }

            // Any change in either picker drops every cached wait time, so all rows show the
            // calculating text until the next broadcast answers the new request for all check-ins.
            mAdapter.mCheckInsWaitTimeMap.clear();
            mAdapter.notifyDataSetChanged();
            LocalSyncClient.getInstance().requestCheckInWaitTime(mAdapter.mCheckIns);
        }
    }

    public static class CheckInViewHolder extends RecyclerView.ViewHolder {
        private enum State {
            DEFAULT,
            HAS_APPOINTMENTS
        }

        /**
         * DEFAULT shows the pickers and wait time; HAS_APPOINTMENTS shows only the appointment
         * summary and checkbox. The two layouts never show together.
         */
        public void setState(State state) {
            // default state
            providerProductContainer.setVisibility((state == State.DEFAULT) ? View.VISIBLE : View.GONE);
            waitTimeTextView.setVisibility((state == State.DEFAULT) ? View.VISIBLE : View.GONE);

            // has appointment
            appointmentContainer.setVisibility((state == State.HAS_APPOINTMENTS) ? View.VISIBLE : View.GONE);
        }

        public TextView customerNameTextView;
        public ViewGroup providerProductContainer;
        public OptionFormItem serviceProvidersFormItem;
        public OptionFormItem productServicesFormItem;
        public TextView waitTimeTextView;

        public ViewGroup appointmentContainer;
        public TextViewFormItem serviceTextViewFormItem;
        public TextViewFormItem timeTextViewFormItem;
        public TextViewFormItem providerTextViewFormItem;
        public MaterialCheckBox appointmentCheckBox;

        public CheckInViewHolder(View view) {
            super(view);
            customerNameTextView = view.findViewById(R.id.customerNameTextView);
            providerProductContainer = view.findViewById(R.id.providerProductContainer);
            serviceProvidersFormItem = view.findViewById(R.id.serviceProvidersOptionFromItem);
            productServicesFormItem = view.findViewById(R.id.productServicesOptionFromItem);
            waitTimeTextView = view.findViewById(R.id.customerWaitTimeTextView);

            appointmentContainer = view.findViewById(R.id.appointmentContainer);
            serviceTextViewFormItem = view.findViewById(R.id.serviceTextViewFormItem);
            timeTextViewFormItem = view.findViewById(R.id.timeTextViewFormItem);
            providerTextViewFormItem = view.findViewById(R.id.providerTextViewFormItem);
            appointmentCheckBox = view.findViewById(R.id.appointment_check_box);
        }
    }

    /**
     * Rows follow mCheckIns order; selection and wait times live here and are read by the
     * fragment's next-button logic and broadcast receiver.
     */
    private class CustomersAdapter extends RecyclerView.Adapter<CheckInViewHolder> {
        private final List<DBWalkInCustomer> mCheckIns;
        private final List<DBEmployee> mServiceProviders;
        private final List<DBProductService> mProductServices;
        /**
         * Plain check-ins start selected and stay so; only appointment rows enter or leave the
         * list through their checkbox. Example: three customers, one with an appointment, start
         * with two selected.
         */
        private List<DBWalkInCustomer> mSelectedCheckIns;
        /**
         * Keyed by check-in mobile id, values in milliseconds, -1 for unknown; a missing key means
         * still calculating.
         */
        private Map<Long, Long> mCheckInsWaitTimeMap = new HashMap<>();

        public CustomersAdapter(List<DBWalkInCustomer> checkIns, List<DBEmployee> serviceProviders, List<DBProductService> productServices) {
            mCheckIns = checkIns;
            mServiceProviders = serviceProviders;
            mProductServices = productServices;
            mSelectedCheckIns = ListHelper.filter(mCheckIns, new ListHelper.ItemDelegate<DBWalkInCustomer, Boolean>() {
                @Override
                public Boolean getItem(DBWalkInCustomer checkIn) {
                    return checkIn.getAppointment() == null;
                }
            });
            // Wait times for every row are requested once per adapter; answers arrive through the
            // broadcast.
            LocalSyncClient.getInstance().requestCheckInWaitTime(mCheckIns);
            invalidateNextButton();
        }

        public List<DBWalkInCustomer> getSelectedCheckIns() {
            return mSelectedCheckIns;
        }

        @NonNull
        @Override
        public CheckInViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_walk_in_customer_serivice_provider, parent, false);
            return new CheckInViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull CheckInViewHolder holder, int position) {
            DBWalkInCustomer checkIn = mCheckIns.get(position);
            holder.customerNameTextView.setText(checkIn.getCustomer().fullName);

            // Appointment rows show a summary and skip the pickers entirely.
            if (showAppointment(holder, checkIn)) {
                return;
            }

            holder.setState(CheckInViewHolder.State.DEFAULT);
            showCheckInWaitTime(holder, checkIn);

            CheckInsFormItemListener formItemListener = new CheckInsFormItemListener(holder, checkIn);

            if (mServiceProviders != null) {
                //setting listener to null temporary to prevent listener of being called when setting value
                holder.serviceProvidersFormItem.setListener(null);

                // Every row shares the same provider list, so options are set only once per
                // holder.
                if (holder.serviceProvidersFormItem.getOptionModels().isEmpty()) {
                    holder.serviceProvidersFormItem.setOptionsModels(mServiceProviders);
                }

                // No matching employee leaves the picker empty.
                DBEmployee selectedEmployee = null;
                for (DBEmployee employee : mServiceProviders) {
                    if (Objects.equals(employee.id, checkIn.employeeId)) {
                        selectedEmployee = employee;
                        break;
                    }
                }
                holder.serviceProvidersFormItem.setValue(selectedEmployee);
                holder.serviceProvidersFormItem.setListener(formItemListener);
                // With no scheduled providers the picker is shown but cannot be edited.
                holder.serviceProvidersFormItem.setInEditableState(!mServiceProviders.isEmpty());
            } else {
                holder.serviceProvidersFormItem.setVisibility(View.GONE);
            }

            if (mProductServices != null) {
                //setting listener to null temporary to prevent listener of being called when setting value
                holder.productServicesFormItem.setListener(null);

                if (holder.productServicesFormItem.getOptionModels().isEmpty()) {
                    holder.productServicesFormItem.setOptionsModels(mProductServices);
                }

                // Only the first stored service id is shown.
                Integer productServiceId = null;
                if (!checkIn.getServicesIds().isEmpty()) {
                    productServiceId = checkIn.getServicesIds().get(0);
                }
                DBProductService selectedProductService = null;
                for (DBProductService productService : mProductServices) {
                    if (Objects.equals(productService.id, productServiceId)) {

                        selectedProductService = productService;
                        break;
                    }
                }
                holder.productServicesFormItem.setValue(selectedProductService);
                holder.productServicesFormItem.setListener(formItemListener);
            } else {
                holder.productServicesFormItem.setVisibility(View.GONE);
            }
        }

        /**
         * Returns false for plain check-ins so the caller sets up the pickers instead.
         */
        private boolean showAppointment(CheckInViewHolder holder, final DBWalkInCustomer checkIn) {
            DBBooking booking = checkIn.getAppointment();
            if (booking == null) {
                return false;
            }

            holder.setState(CheckInViewHolder.State.HAS_APPOINTMENTS);

            String time = LocaleHelper.UNKNOWN;
            if (booking.startDate != null) {
                Date startDate = new Date(booking.startDate.getTime());
                time = LocalizationManager.formatDate(startDate, 1);
            }
            holder.timeTextViewFormItem.setValue(time);

            DBProductService service = booking.getProductService();
            if (service != null) {
                holder.serviceTextViewFormItem.setValue(service.name);
            }

            DBEmployee employee = booking.getEmployee();
            if (employee != null) {
                holder.providerTextViewFormItem.setValue(employee.fullName);
            }

            // The listener is removed first so setChecked on a recycled holder cannot add or
            // remove the previous row's check-in.
            holder.appointmentCheckBox.setOnCheckedChangeListener(null);
            holder.appointmentCheckBox.setChecked(mSelectedCheckIns.contains(checkIn));
            holder.appointmentCheckBox.setOnCheckedChangeListener(new MaterialCheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(MaterialCheckBox checkBox, boolean isChecked) {
                    // Selection changes can enable or disable next, so the button is recomputed on
                    // each toggle.
                    if (isChecked) {
                        mSelectedCheckIns.add(checkIn);
                    } else {
                        mSelectedCheckIns.remove(checkIn);
                    }
                    invalidateNextButton();
                }
            });
            return true;
        }

        /**
         * Integer division drops leftover seconds. Example: 5,400,000 ms is 90 min, shown as "1 hr
         * 30 min"; 1,500,000 ms is 25 min, shown as "25 min"; 119,999 ms is "1 min".
         */
        private void showCheckInWaitTime(CheckInViewHolder holder, DBWalkInCustomer checkIn){
            Long checkInWaitTime = mCheckInsWaitTimeMap.get(checkIn.mobileId);

            if(checkInWaitTime!=null){
                if(checkInWaitTime==-1){
                    holder.waitTimeTextView.setText(R.string.wait_time_unknown);
                } else {
                    long diffInMinutes = checkInWaitTime/(1000*60);
                    long diffInHours = diffInMinutes/60;
                    long remainingMinutes = diffInMinutes%60;
                    String waitTime;
                    if(diffInHours>0){
                        waitTime = String.format(Locale.US, "%d hr %d min", diffInHours, remainingMinutes);
                    } else {
                        waitTime = String.format(Locale.US, "%d min", diffInMinutes);
                    }

                    String approximateWaitTime = LocalizationManager.getString(R.string.aprox_wait_time, waitTime);
                    holder.waitTimeTextView.setText(approximateWaitTime);
                }
            } else {
                holder.waitTimeTextView.setText(R.string.calculating_wait_time);
            }
        }

        @Override
        public int getItemCount() {
            return mCheckIns.size();
        }
    }

}
