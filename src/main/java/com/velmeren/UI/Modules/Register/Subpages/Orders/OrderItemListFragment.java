/*
 * Lists the items of non-deleted orders, newest first, by joining the order and order item tables,
 * optionally narrowed to one customer. getDataCursor supplies the plain list and
 * searchCursorFromRequest the list filtered by the scanner search bar's text, and bindView fills
 * each row with date, time, order number, name, SKU, quantity and total. Broadcasts for order
 * saves and deletions, order and item data changes, sync stops and search completion trigger
 * reloads through the receivers registered in observeBroadcasts. Each row's buy-again button looks
 * up the product by SKU and broadcasts an intent that activates the register module with that
 * product and the current customer.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.RemoteSearch.RemoteSearchCursorFragment;
import com.velmeren.UI.Shared.Controls.ScannerSearchBar;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Date;

public class OrderItemListFragment extends RemoteSearchCursorFragment implements ScannerSearchBar.ScannerSearchBarListener {
    /**
     * Broadcast name that mOrderSearchFinishedObserver is registered for in observeBroadcasts.
     */
    private static final String ORDER_SEARCH_FINISHED = "ORDER_SEARCH_FINISHED";

    protected ScannerSearchBar mScannerSearchBar;
    /**
     * Written by checkKeyboard on every global layout pass of the root view.
     */
    private boolean mIsSoftwareKeyboardVisible;
    /**
     * Customer whose orders are listed; when null, both queries return items from every customer's
     * orders.
     */
    private DBCustomer mCustomer;

    private BroadcastReceiver mOrderDataDidChangeReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            reloadData();
        }
    };

    /**
     * Resets the loading state and reruns the current search or plain list; an "error" extra, when
     * present, is logged and shown as the error message.
     */
    private BroadcastReceiver mOrderSearchFinishedObserver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setState(State.Default);
            reloadSearchResults();

            Exception error = (Exception)intent.getSerializableExtra("error");
            if (error != null) {
                LogManager.log("Error in the order items list: %s", error.getMessage());
                setErrorMessage(error.getMessage());
            }
        }
    };

    private BroadcastReceiver mSyncDidFinishObserver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setState(State.Default);
            reloadData();
        }
    };

    @Override
    protected AdapterView getAdapterView() {
        return listView;
    }

    /**
     * Treats the keyboard as shown when the root view is taller than the visible window frame by
     * more than 100 density-independent pixels. Example: density 2.0 gives a limit of 200 px; a
     * root height of 1920 with a visible frame from 0 to 1100 leaves 820 px hidden, so the flag
     * becomes true. A visible frame as tall as the root counts as 0.
     */
    private void checkKeyboard() {
        View view = getView();
        // getView is null before the view is created or after it is destroyed, so the layout
        // callback can arrive with nothing to measure.
        if (view == null) {
            return;
        }
        Rect visibleArea = new Rect();
        view.getRootView().getWindowVisibleDisplayFrame(visibleArea);
        int height = view.getRootView().getHeight();
        float keyboardLimit = 100 * ICDevice.getScreenDensity();
        float spaceRemaining = height > visibleArea.bottom - visibleArea.top
                ? height - (visibleArea.bottom - visibleArea.top)
                : 0;
        if(spaceRemaining > keyboardLimit) {
            mIsSoftwareKeyboardVisible = true;
        } else {
            mIsSoftwareKeyboardVisible = false;
        }
    }

    /**
     * The same active flag registers or unregisters every receiver, so they are added and removed
     * together.
     */
    @Override
    protected void observeBroadcasts(boolean active) {
        super.observeBroadcasts(active);

        BroadcastManager.observeBroadcast(active, ORDER_SEARCH_FINISHED, mOrderSearchFinishedObserver);
        BroadcastManager.observeBroadcast(active, SyncManager.SYNC_DID_STOP, mSyncDidFinishObserver);
        BroadcastManager.observeBroadcasts(active, mOrderDataDidChangeReceiver,
                DBOrder.ORDER_DID_SAVE,
                DBOrder.ORDER_DELETED,
                SyncableEntity.getDataDidChangeEventName(DBOrder.class),
                SyncableEntity.getDataDidChangeEventName(DBOrderItem.class));
    }

    public DBCustomer getCustomer() {
        return mCustomer;
    }

    /**
     * Views are only touched once the fragment is attached to an activity. Clearing the search
     * text first makes the reload show the new customer's full list rather than a stale search;
     * before attachment, the customer is only stored for later queries.
     */
    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
        if (getActivity() != null) {
            mScannerSearchBar.setText("");
            reloadData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_item_list, container, false);
        // The listener runs on every layout of the whole window, so keyboard visibility is
        // rechecked whenever the visible area changes.
        view.getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkKeyboard();
            }
        });

        mScannerSearchBar = (ScannerSearchBar) view.findViewById(R.id.scannerSearchBar);
        listView = (AbsListView)view.findViewById(R.id.orderItemListView);

        mScannerSearchBar.setScannerSearchBarListener(this);
        listView.setLongClickable(false);

        return view;
    }

    /**
     * Builds the search query as raw SQL; a blank q returns the same join without a text filter.
     * The customer clause uses %3$s for the table name while the two plain %s take the first two
     * arguments in order, e.g. mobileId 12, id 34, no parent gives " AND (DBOrder.customerMobileId
     * = 12 OR DBOrder.customerId = 34)".
     */
    @Override
    protected Cursor searchCursorFromRequest(CursorFragment.CursorRequest request, String q) {
        String query;
        String[] queryArgs = null;
        DBCustomer customer = getCustomer();
        String additionalWhere = "";

        if (customer != null) {
            // hasParent decides whether the customer ids are matched on the item table's columns
            // or on the order table's columns.
            String table = customer.hasParent() ? "DBOrderItem" : "DBOrder";

            additionalWhere = String.format(
                    " AND (%3$s.customerMobileId = %s OR %3$s.customerId = %s)",
                    String.valueOf(customer.mobileId),
                    String.valueOf(customer.id),
                    table
            );
        }

        if (!TextUtils.isEmpty(q)) {
            query = "SELECT DBOrder.createdOn as orderCreatedDate, DBOrder.id, DBOrder.mobileId, DBOrderItem.* FROM DBOrder INNER JOIN DBOrderItem ON (DBOrder.id == DBOrderItem.orderId OR DBOrder.mobileId == DBOrderItem.orderMobileId) WHERE DBOrder.isDeleted = 0";

            query += " AND (DBOrderItem.orderId LIKE ? OR DBOrderItem.sku LIKE ? OR DBOrderItem.name LIKE ?)";
            // Order id and SKU match as prefixes, the name anywhere: q "ab" binds "ab%", "ab%" and
            // "%ab%" to the three placeholders.
            queryArgs = new String[] { q + "%", q + "%", "%" + q + "%" };
        } else {
            query = "SELECT DBOrder.createdOn as orderCreatedDate, DBOrder.id, DBOrder.mobileId, DBOrderItem.* FROM DBOrder INNER JOIN DBOrderItem ON (DBOrder.id == DBOrderItem.orderId OR DBOrder.mobileId == DBOrderItem.orderMobileId) WHERE DBOrder.isDeleted = 0";
        }

        // The customer clause is appended after the text filter, so a row must satisfy both.
        query += additionalWhere + " ORDER BY DBOrder.createdOn DESC";

        return ActiveAndroid.getDatabase().rawQuery(query, queryArgs);
    }

    /**
     * No selection string is produced; filtering happens entirely inside searchCursorFromRequest.
     */
    @Override
    protected String searchSelectionFromSearchString(String q) {
        return null;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // listView serves only for layout parameters; the returned row is not attached here.
        return inflater.inflate(R.layout.item_order_item_list, listView, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        TextView createdOnView = (TextView)view.findViewById(R.id.order_item_created_on);
        TextView infoView = (TextView)view.findViewById(R.id.order_item_info);
        TextView quantityView = (TextView)view.findViewById(R.id.order_item_quantity);
        TextView totalView = (TextView)view.findViewById(R.id.order_item_total);
        Button buyAgainButton = (Button) view.findViewById(R.id.buyAgainButton);

        // Columns are read by name from DBOrderItem.* plus the orderCreatedDate alias; the SKU is
        // final so the click listener can capture it.
        final String itemSKU = cursor.getString(cursor.getColumnIndex("sku"));
        String itemName = cursor.getString(cursor.getColumnIndex("name"));
        long orderId = cursor.getLong(cursor.getColumnIndex("orderId"));
        long orderMobileId = cursor.getLong(cursor.getColumnIndex("orderMobileId"));
        int quantity = cursor.getInt(cursor.getColumnIndex("quantity"));
        double total = cursor.getDouble(cursor.getColumnIndex("total"));
        // createdOn is read as epoch milliseconds for the Date constructor.
        long orderCreatedDate = cursor.getLong(cursor.getColumnIndex("orderCreatedDate"));

        Date orderDate = new Date(orderCreatedDate);

        String createdOnDate = LocalizationManager.formatDate(orderDate, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
        String createdOnTime = LocalizationManager.formatDate(orderDate, DateUtils.FORMAT_SHOW_TIME);
        String skuText = String.format("%s\nSku: %s", itemName.toUpperCase(), itemSKU);

        // The order number shows the server id when it is positive, otherwise the mobile id:
        // orderId 0 with orderMobileId 57 shows "#57".
        createdOnView.setText(String.format("%s, %s   #%s", createdOnDate, createdOnTime, String.valueOf(orderId > 0 ? orderId : orderMobileId)));
        infoView.setText(skuText);
        quantityView.setText(String.valueOf(quantity));
        totalView.setText(Money.formatCurrency(total));
        // Row views are reused, so the listener is replaced on every bind to capture this row's
        // SKU.
        buyAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A product missing for the SKU ends the click with a logged, toasted error and no
                // broadcast.
                DBProductService productService = DBProductService.findBySku(itemSKU, null);
                if (productService == null) {
                    String errorMessage = LocalizationManager.getString(R.string.product_with_sku_not_found_format, itemSKU);
                    LogManager.log(errorMessage);
                    ICAlertDialog.toastError(errorMessage);
                    return;
                }

                IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                        .putUserInfo("productService", productService)
                        .putUserInfo("buyAgainCustomer", mCustomer)
                        .broadcast();
            }
        });
    }

    /**
     * No cursor request is supplied; the queries are built from the search text and customer
     * directly.
     */
    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        return null;
    }

    @Override
    protected boolean shouldLoadSearchResults() {
        return this.mScannerSearchBar.shouldLoadSearchResults();
    }

    @Override
    public TextView getSearchTextView() {
        return this.mScannerSearchBar.getSearchTextView();
    }

    @Override
    public boolean getBarcodeFromCamera() {
        // Barcodes come only from the scanner input, not the camera.
        return false;
    }

    /**
     * Pressing search does nothing here; results follow query changes and scanner input instead.
     */
    @Override
    public void onSearchButtonPressed() {
    }

    /**
     * Refreshes the remote search button first; an empty query reloads the plain list instead of
     * searching.
     */
    @Override
    public void onSearchQueryChanged(String searchText) {
        invalidateRemoteSearchView();

        if (TextUtils.isEmpty(searchText)) {
            reloadData();
        } else {
            super.onSearchQueryChanged(searchText);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the search button's initial enabled state from the text already in the bar.
        invalidateRemoteSearchView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the cursor on pause lets the adapter close the old one.
        getCursorAdapter().changeCursor(null);
    }

    @Override
    public void reloadData() {
        super.reloadData();

        invalidateView();
    }

    @Override
    public void processScannerInput(String scanningCode, boolean isSearchPerformed, boolean isInputFinished) {
        reloadSearchResults(scanningCode);
    }

    /**
     * While loading, the list is disabled and drawn at half opacity; any other state restores full
     * interaction.
     */
    @Override
    protected void invalidateView() {
        super.invalidateView();

        AdapterView adapterView = getAdapterView();
        if (adapterView == null) {
            return;
        }

        boolean isLoading = getState() == State.Loading;
        adapterView.setEnabled(!isLoading);
        adapterView.setAlpha(isLoading ? 0.5f : 1.0f);
    }

    /**
     * Remote search is only offered for three or more characters: "ab" leaves the button disabled,
     * "abc" enables it.
     */
    private void invalidateRemoteSearchView() {
        TextView textView = getSearchTextView();
        setSearchButtonEnabled(textView.getText().length() >= 3);
    }

    /**
     * Used after a remote search finishes: empty search text reloads the plain list, otherwise the
     * current text is searched again.
     */
    protected void reloadSearchResults() {
        TextView searchEditView = this.getSearchTextView();
        if (searchEditView.getText().length() == 0) {
            this.reloadData();
        } else {
            this.reloadSearchResults(this.getSearchText());
        }
    }

    /**
     * Goes through this class's onSearchQueryChanged, so the search button state is refreshed too,
     * then the list's enabled state and opacity are updated.
     */
    protected void reloadSearchResults(String query) {
        this.onSearchQueryChanged(query);
        this.invalidateView();
    }

    /**
     * The query argument is ignored; the customer filter here always uses the order table's
     * customer columns, unlike the search path, which may use the item table's.
     */
    @Override
    protected Cursor getDataCursor(String query) {
        String querySQL;
        DBCustomer customer = getCustomer();

        if (customer != null) {
            querySQL = "SELECT DBOrder.createdOn as orderCreatedDate, DBOrder.id,  DBOrder.mobileId, DBOrder.customerMobileId, DBOrder.customerId, DBOrderItem.* FROM DBOrder INNER JOIN DBOrderItem ON (DBOrder.id == DBOrderItem.orderId OR DBOrder.mobileId == DBOrderItem.orderMobileId) WHERE DBOrder.isDeleted = 0";
            querySQL += String.format(
                    " AND (DBOrder.customerMobileId = %s OR DBOrder.customerId = %s)",
                    String.valueOf(customer.mobileId),
                    String.valueOf(customer.id)
            );

        } else {
            querySQL = "SELECT DBOrder.createdOn as orderCreatedDate, DBOrder.id,  DBOrder.mobileId, DBOrder.customerMobileId, DBOrder.customerId, DBOrderItem.* FROM DBOrder INNER JOIN DBOrderItem ON (DBOrder.id == DBOrderItem.orderId OR DBOrder.mobileId == DBOrderItem.orderMobileId) WHERE DBOrder.isDeleted = 0";
        }
        // Newest orders first, matching the ordering of the search query.
        querySQL += " ORDER BY DBOrder.createdOn DESC";
        return ActiveAndroid.getDatabase().rawQuery(querySQL, null);
    }
}
