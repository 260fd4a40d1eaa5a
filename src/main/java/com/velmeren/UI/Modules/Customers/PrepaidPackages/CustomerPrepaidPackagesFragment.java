/*
 * Lists a customer's prepaid package items from a database query and lets the user pick one.
 * getCursorRequest builds the query for the current customer, and bindView fills one row per
 * cursor record, relabelling rows whose discount code matches one of the automated discounts
 * loaded in onCreateView. Tapping a row's apply button reloads that item by id and hands it to the
 * EventListener. requestRemoteDataIfNeeded starts a prepaid-package sync for the customer unless
 * skipDataRefresh says to skip it.
 */
package com.velmeren.UI.Modules.Customers.PrepaidPackages;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.Model;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerDataListBaseFragment;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class CustomerPrepaidPackagesFragment extends CustomerDataListBaseFragment {

    /**
     * Hosts implement this to receive the package item chosen with a row's apply button.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onPrepaidPackageItemSelected(DBOrderPackageItem prepaidPackageItem);
    }

    /**
     * Automated discounts used only to relabel rows; empty until onCreateView replaces it.
     */
    private List<DBDiscount> mPackageDiscounts = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loaded before the superclass builds the view, and reloaded each time the view is
        // recreated.
        mPackageDiscounts = DBDiscount.getAutomatedDiscounts();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * A null listener passes through the cast as null, but a listener that does not implement
     * EventListener throws ClassCastException.
     */
    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        String selectSql = DBOrderPackageItem.getCustomerPackagesQuery(getCustomer());
        // TextUtils.isEmpty covers both null and "", so no request is made with blank SQL.
        if(TextUtils.isEmpty(selectSql)) {
            return null;
        }

        // Rows come back ordered by their date column, oldest first.
        return new CursorFragment.CursorRequest(DBOrderPackageItem.class, null, selectSql, null, "date ASC");
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_order_packages_list, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        TextView dateTextView = (TextView) view.findViewById(R.id.date_text_view);
        TextView nameTextView = (TextView) view.findViewById(R.id.name_text_view);
        TextView skuTextView = (TextView) view.findViewById(R.id.sku_text_view);
        TextView quantityTextView = (TextView) view.findViewById(R.id.quantity_text_view);
        TextView applyButton = (TextView) view.findViewById(R.id.applyButton);
        // Final so the click listener below can capture the row id.
        final long itemId = cursor.getLong(cursor.getColumnIndex("_id"));
        String productName = cursor.getString(cursor.getColumnIndex("productName"));
        String sku = cursor.getString(cursor.getColumnIndex("sku"));
        final String discountCode = cursor.getString(cursor.getColumnIndex("discountCode"));
        // The value is shown with String.valueOf, so a whole quantity of 2 is displayed as "2.0".
        Double quantity = cursor.getDouble(cursor.getColumnIndex("quantity"));

        // Example: a row with discountCode "X" and a discount whose couponCode is "X" shows that
        // discount's name with "X" as its SKU. With no match, the product name and SKU stay as
        // read.
        if(!TextUtils.isEmpty(discountCode)) {
            DBDiscount discount = ListHelper.firstOrDefault(mPackageDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount item) {
                    // A discount with a null couponCode never matches, since equals is
                    // called on the row's code.
                    return discountCode.equals(item.couponCode);
                }
            });

            if(discount != null) {
                productName = discount.getName();
                sku = discountCode;
            }
        }

        // The date column is read as milliseconds and converted to java.util.Date for
        // LocalizationManager.formatDate.
        Long timestamp = cursor.getLong(cursor.getColumnIndex("date"));
        Date date = new Date(timestamp);
        dateTextView.setText(LocalizationManager.formatDate(new java.util.Date(date.getTime()), 21));
        nameTextView.setText(productName);
        skuTextView.setText(sku);
        quantityTextView.setText(String.valueOf(quantity));

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is reloaded from the database at click time instead of being built from
                // the cursor row. If the row has since been deleted, load gives null and no
                // callback fires.
                DBOrderPackageItem packageItem = Model.load(DBOrderPackageItem.class, itemId); // to get fresh data
                if(packageItem == null) {
                    return;
                }
                notifyListenerPrepaidPackageItemSelected(packageItem);
            }
        });
    }

    /**
     * Does nothing when no listener is attached.
     */
    public void notifyListenerPrepaidPackageItemSelected(DBOrderPackageItem item) {
        if(getListener() != null) {
            getListener().onPrepaidPackageItemSelected(item);
        }
    }

    @Override
    public void requestRemoteDataIfNeeded() {
        if(skipDataRefresh()) {
            return;
        }
        DBCustomer customer = getCustomer();
        // The sync scenario is scoped to both the customer's id and its parent customer id.
        startRemoteDataSync(ICSyncScenario.prepaidPackagesRefreshSyncScenario(customer.id, customer.parentCustomerId));
    }

    @Override
    protected int getEmptyViewTextId() {
        return R.string.empty_prepaid_orders;
    }
}
