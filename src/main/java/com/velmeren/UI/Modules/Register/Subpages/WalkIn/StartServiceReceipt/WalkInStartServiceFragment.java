/*
 * Builds the printable start-of-service slip for a walk-in check-in as one list view. The header
 * shows company name and address, service start time and customer name. The rows are the
 * check-in's services with prices, and the footer shows the employee and the customer's notes. The
 * check-in may arrive before or after the view exists: setCheckIn fills the view at once only if
 * it is already created, and onCreateView fills it only if a check-in is already set, so either
 * order works. The list view is what the printing base class receives as the printable view.
 */
package com.velmeren.UI.Modules.Register.Subpages.WalkIn.StartServiceReceipt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Devices.PrintableAdapter;
import com.velmeren.Devices.Printer;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class WalkInStartServiceFragment extends PrintableFormFragment {

    @Override
    protected View getPrintableView() {
        // Null until onCreateView has run.
        return mListView;
    }

    private ListView mListView;
    /**
     * The invalidate methods read this without a null check, so they are only reached once it is
     * set.
     */
    private DBWalkInCustomer mCheckIn;
    /**
     * Inflated with the list view as parent only for layout params. They are attached by
     * addHeaderView and addFooterView, not by the inflater.
     */
    private View mHeaderView;
    private View mFooterView;
    /**
     * Uses HH, so the hour is 24-hour: 14:05 prints as 14:05. The shared
     * formatter is not thread-safe, which holds only while it is used on the UI thread.
     */
    private static final SimpleDateFormat sStartServiceDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);

    /**
     * Stores the check-in and redraws only if the view already exists. Otherwise onCreateView
     * draws it later.
     */
    public void setCheckIn(DBWalkInCustomer checkIn) {
        mCheckIn = checkIn;

        if (getView() != null) {
            invalidateView();
        }
    }

    public WalkInStartServiceFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walk_in_start_service_receipt, container, false);
        mListView = (ListView) view.findViewById(R.id.listView);

        mHeaderView = inflater.inflate(R.layout.view_walk_in_service_receipt_header, mListView, false);
        mFooterView = inflater.inflate(R.layout.view_walk_in_service_repeipt_footer, mListView, false);

        // Header and footer are added here, before invalidateView calls setAdapter. On older
        // Android versions, adding a header after an adapter is set throws.
        mListView.addHeaderView(mHeaderView);
        mListView.addFooterView(mFooterView);

        if (mCheckIn != null) {
            invalidateView();
        }

        return view;
    }

    /**
     * Redraws header and footer, then replaces the adapter with a fresh one, so repeated calls
     * replace the rows rather than append to them.
     */
    private void invalidateView() {
        invalidateHeader();
        invalidateFooter();

        List<DBProductService> services = mCheckIn.getServices();
        ServicesAdapter servicesAdapter = new ServicesAdapter(getActivity(), services);
        mListView.setAdapter(servicesAdapter);
    }

    private void invalidateHeader() {
        TextView storeNameLabel = (TextView) mHeaderView.findViewById(R.id.store_name_text_view);
        TextView addressLabel = (TextView) mHeaderView.findViewById(R.id.address_text_view);
        TextView dateTimeLabel = (TextView) mHeaderView.findViewById(R.id.date_time_text_view);
        TextView customerNameLabel = (TextView) mHeaderView.findViewById(R.id.customer_name_text_view);

        // A null companyId skips the lookup. A missing company leaves both store labels empty,
        // since setText(null) shows nothing.
        DBCompany company = mCheckIn.companyId == null
            ? null
            : DBCompany.findById(DBCompany.class, mCheckIn.companyId);

        storeNameLabel.setText(company == null ? null : company.name);
        addressLabel.setText(company == null ? null : company.address);
        dateTimeLabel.setText(sStartServiceDateFormat.format(mCheckIn.serviceStartDate));

        // Without the VIEW_CUSTOMER permission, the name is asked for in its hidden form.
        boolean hideCustomerData = !DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.VIEW_CUSTOMER);
        customerNameLabel.setText(mCheckIn.getWalkInCustomerName(hideCustomerData));
    }

    private void invalidateFooter() {
        ViewGroup customerNotesLayout = (ViewGroup) mFooterView.findViewById(R.id.customer_notes_layout);
        TextView employeeNameLabel = (TextView) mFooterView.findViewById(R.id.employee_name_text_view);

        DBEmployee employee = mCheckIn.employeeId == null
                ? null
                : DBEmployee.findById(DBEmployee.class, mCheckIn.employeeId);

        // With an employee the label reads "Stylist: " plus the full name. With none it is
        // cleared.
        employeeNameLabel.setText(
                employee == null ? null : String.format("Stylist: %s", employee.fullName));

        // Notes
        customerNotesLayout.removeAllViews();

        // The notes layout is emptied above before this check. A redraw for a customer that fails
        // the check therefore shows no notes rather than stale ones.
        DBCustomer customer = mCheckIn.getCustomer();
        if (!DBCustomer.isValidSyncedCustomer(customer)) {
            return;
        }

        // Fetches only notes that are not soft-deleted and belong to this customer. No ORDER BY is
        // given, so order is whatever the database returns.
        List<DBCustomerNote> notes = new Select().from(DBCustomerNote.class)
                .where("isDeleted = 0")
                .and("customerId = ?", customer.id)
                .execute();

        // One row per note, inflated unattached and then added to the notes layout, so each redraw
        // rebuilds them all.
        for(DBCustomerNote note : notes) {
            View itemView =
                    LayoutInflater.from(getActivity())
                            .inflate(R.layout.item_walk_in_service_receipt_customer_note, customerNotesLayout, false);

            TextView noteTextView = (TextView) itemView.findViewById(R.id.note_text_view);
            noteTextView.setText(note.note);

            customerNotesLayout.addView(itemView);
        }
    }

    /**
     * Feeds the service rows. It keeps the list reference it was given and reads it on every count
     * and bind.
     */
    public static class ServicesAdapter extends BaseAdapter implements PrintableAdapter {
        private final Context mContext;
        private List<DBProductService> mServices;

        public ServicesAdapter(Context context, List<DBProductService> services) {
            mContext = context;
            mServices = services;
        }

        @Override
        public int getCount() {
            return mServices.size();
        }

        @Override
        public DBProductService getItem(int position) {
            return mServices.get(position);
        }

        @Override
        public boolean isItemPrintable(int position, Printer printer) {
            // Every service row counts as printable, whatever the printer.
            return true;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id; rows have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled row is reused as is, and only its two labels are rewritten below.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.item_walk_in_service_receipt_service, parent, false);
            }

            TextView serviceTextView = (TextView) view.findViewById(R.id.service_text_view);
            TextView priceTextView = (TextView) view.findViewById(R.id.service_price_text_view);

            DBProductService service = mServices.get(position);
            serviceTextView.setText(service.name);
            // The price is converted to a double before currency formatting.
            priceTextView.setText(Money.formatCurrency(service.getPrice().doubleValue()));

            return view;
        }
    }
}
