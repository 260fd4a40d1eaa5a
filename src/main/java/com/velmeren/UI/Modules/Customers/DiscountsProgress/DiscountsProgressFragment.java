/*
 * Lists the discounts that have progress tracking enabled, ordered by name, and shows the
 * customer's progress through the current bundle for each product-bundle discount. Sales come from
 * GetDiscountSalesTask as a map from coupon code to per-SKU quantity. They are fetched once per
 * customer after the view exists, and again on swipe-to-refresh and whenever a
 * discount-data-change broadcast arrives. The completion callback stores the map and reloads the
 * list, and rows read the cached map as they bind. A row's view button opens
 * DiscountProgressPopupFragment with that discount's per-SKU sales.
 */
package com.velmeren.UI.Modules.Customers.DiscountsProgress;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.From;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.GetDiscountSalesTask;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.CursorFragment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DiscountsProgressFragment extends CursorFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Makes the first load happen once per customer even though both onViewCreated and setCustomer
     * request it. setCustomer resets it when the customer changes.
     */
    private boolean isInitialUpdatePerformed = false;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private DBCustomer mCustomer;
    /**
     * Keyed first by discount couponCode, then by product SKU. It is null until loaded, and
     * getCustomerSales turns null into an empty map.
     */
    private Map<String, Map<String, Double>> mCustomerSales;

    public DBCustomer getCustomer() {
        return mCustomer;
    }
    private Map<String, Map<String, Double>> getCustomerSales() {
        if (mCustomerSales == null) {
            mCustomerSales = new HashMap<>();
        }

        return mCustomerSales;
    }
    private void setCustomerSales(Map<String, Map<String, Double>> customerSales) {
        mCustomerSales = customerSales;
    }

    public void setCustomer(DBCustomer customer) {
        // A change counts when the old or the new customer is null or their mobileIds differ. For
        // example, null to X counts, but X to another object with the same mobileId does not, so
        // the cached sales are kept and no reload happens.
        boolean customerChanged = mCustomer == null || customer == null || !mCustomer.mobileId.equals(customer.mobileId);
        mCustomer = customer;

        if (!customerChanged) {
            return;
        }

        isInitialUpdatePerformed = false;
        // Drops the previous customer's sales so rows don't show them while the new data loads.
        setCustomerSales(null);

        // Does nothing if the view doesn't exist yet. In that case onViewCreated performs the load
        // later.
        performInitialUpdateIfNeeded();
    }

    @Override
    protected void observeBroadcasts(boolean startObserving) {
        super.observeBroadcasts(startObserving);

        // Registers or unregisters the discount-change receiver together with the base class's
        // broadcasts, following startObserving.
        BroadcastManager.observeBroadcast(startObserving, SyncableEntity.getDataDidChangeEventName(DBDiscount.class), mDiscountDataDidChangeReceiver);
    }

    private BroadcastReceiver mDiscountDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The refresh is posted to the receiving thread's message loop, so it runs after
            // onReceive returns rather than inside it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    refreshCustomerDiscountsProgress();
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_discounts_progress, container, false);

        mListView = (ListView) view.findViewById(R.id.listView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

        mListView.setEmptyView(view.findViewById(R.id.empty_view));

        mSwipeRefreshLayout.setOnRefreshListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        performInitialUpdateIfNeeded();
    }

    private void performInitialUpdateIfNeeded() {
        if (getView() != null && !isInitialUpdatePerformed) {
            isInitialUpdatePerformed = true;
            // Posted instead of run directly, so the refresh runs on a later pass of the message
            // loop, after the calling lifecycle method or setter returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    refreshCustomerDiscountsProgress();
                }
            });
        }
    }

    @Override
    protected CursorRequest getCursorRequest() {
        return null;
    }

    @Override
    protected Cursor getDataCursor(String filter) {
        // Orders the base DBDiscount query by discountName ascending and runs its SQL and bound
        // arguments as a raw query on the ActiveAndroid database. The filter argument is not used.
        From from = DBDiscount.getDiscountsWithProgressTrackingEnabledQuery();
        from.orderBy("discountName ASC");

        return ActiveAndroid.getDatabase().rawQuery(from.toSql(), from.getArguments());
    }

    @Override
    protected AdapterView<CursorAdapter> getAdapterView() {
        // The cast goes through the raw AdapterView type to fit the generic return type.
        return (AdapterView<CursorAdapter>) (AdapterView) mListView;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_discounts_progress_list, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        TextView nameTextView = view.findViewById(R.id.name_text_view);
        TextView quantityTextView = view.findViewById(R.id.quantity_left_text_view);
        TextView viewButton = view.findViewById(R.id.viewButton);

        // Reloads the row's discount by the cursor's id column. If the discount is missing, is not
        // a product bundle, or lacks bundle settings, the method returns with the row unbound.
        final DBDiscount discount = DBDiscount.findById(DBDiscount.class, cursor.getInt(cursor.getColumnIndex("id")));
        if (discount == null || discount.automationType != DBDiscount.AutomationType.ProductBundle.getValue()) {
            return;
        }

        DBDiscount.AutomationSettingsBase automationSettings = discount.getAutomationSettings();
        if (!(automationSettings instanceof DBDiscount.ProductBundleAutomationSettings)) {
            return;
        }

        // Looked up by couponCode. A null result means no sales were loaded for this discount, and
        // it counts as 0 sold.
        final Map<String, Double> discountSales = getCustomerSales().get(discount.couponCode);
        int totalSold = 0;

        if (discountSales != null) {
            // Adds up the quantities for all SKUs, truncating each to int and skipping null
            // values.
            for (Map.Entry<String, Double> sales : discountSales.entrySet()) {
                if (sales.getValue() != null) {
                    totalSold += sales.getValue().intValue();
                }
            }
        }

        final int ruleQuantity = ((DBDiscount.ProductBundleAutomationSettings) automationSettings).quantity;
        // The remainder is the progress within the current bundle. For example, a quantity of 5
        // with 12 sold gives 12 % 5 = 2, shown as "2/5". The quantity must be non-zero, because %
        // by zero throws ArithmeticException.
        final int totalLeft = totalSold % ruleQuantity;

        nameTextView.setText(discount.getName());
        quantityTextView.setText(String.format(Locale.US,"%d/%d", totalLeft, ruleQuantity));

        // The listener captures this row's discount and its sales map as they were at binding
        // time, and passes both to the popup.
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiscountProgressPopupFragment popupFragment = new DiscountProgressPopupFragment();
                popupFragment.setDiscount(discount);
                popupFragment.setCustomerSales(discountSales);
                PopupFragment.show(getFragmentManager(), popupFragment);
            }
        });
    }

    @Override
    public void onRefresh() {
        refreshCustomerDiscountsProgress();
    }

    private void refreshCustomerDiscountsProgress() {
        // Clears the cached sales first, so any rows bound before the task finishes show 0 sold.
        setCustomerSales(null);

        // Without a customer, or a customer with no server id, there is nothing to fetch, so the
        // spinner just stops.
        if (getCustomer() == null || getCustomer().id == null) {
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        new GetDiscountSalesTask(getCustomer(), new GetDiscountSalesTask.GetDiscountSalesCompletionListener() {
            @Override
            public void onGetDiscountSalesCompleted(GetDiscountSalesTask task, boolean success, String errorMessage, Map<String, Map<String, Double>> sales) {
                // Stores whatever map arrives, whatever the success flag says. A null map reads as
                // empty through getCustomerSales.
                setCustomerSales(sales);
                mSwipeRefreshLayout.setRefreshing(false);
                reloadData();
            }
        }).execute();

        // The spinner is switched on after the task has been started.
        mSwipeRefreshLayout.setRefreshing(true);
    }
}
