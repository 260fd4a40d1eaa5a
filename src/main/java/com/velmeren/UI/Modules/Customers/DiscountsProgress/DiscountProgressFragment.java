/*
 * Lists the products tied to one discount, each with the quantity the customer bought, taken from
 * a map of SKU to quantity. Either input may be set before or after the view exists. Each setter
 * rebuilds the adapter only once there is a view, and onViewCreated builds it for values set
 * earlier. The adapter reads the outer fields when rows bind, so a replaced list or map shows up
 * at the next reload.
 */
package com.velmeren.UI.Modules.Customers.DiscountsProgress;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DiscountProgressFragment extends ICFragment {
    private ListView mListView;
    /**
     * Both fields start empty so the adapter can bind rows even if no setter is ever called.
     */
    private List<DBProductService> mDiscountProducts = new ArrayList<>();
    private Map<String, Double> mCustomerSales = new HashMap<>();

    public void setDiscountProducts(List<DBProductService> discountProducts) {
        mDiscountProducts = discountProducts;

        if (getView() != null) {
            reloadData();
        }
    }

    public void setCustomerSales(Map<String, Double> customerSales) {
        mCustomerSales = customerSales;

        if (getView() != null) {
            reloadData();
        }
    }

    private void reloadData() {
        // Each reload installs a new adapter instead of notifying the old one, so the list redraws
        // from scratch with the current fields.
        mListView.setAdapter(new DiscountProductsAdapter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_discount_progress, container, false);

        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setEmptyView(view.findViewById(R.id.empty_view));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        reloadData();
    }

    public class DiscountProductsAdapter extends BaseAdapter {

        protected class ViewHolder {
            public TextView nameTextView;
            public TextView quantityTextView;
        }

        @Override
        public int getCount() {
            return mDiscountProducts.size();
        }

        @Override
        public long getItemId(int position) {
            // The row id is the product's id narrowed to int.
            return getItem(position).id.intValue();
        }

        @Override
        public DBProductService getItem(int position) {
            return mDiscountProducts.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflateViews(parent);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            DBProductService item = getItem(position);
            int quantity = 0;

            // SKUs missing from the sales map show 0. For example, with the map {"A": 3.7},
            // product A shows 3 because intValue truncates, and every other SKU shows 0.
            if (mCustomerSales.containsKey(item.sku)) {
                quantity = mCustomerSales.get(item.sku).intValue();
            }

            // Each row reads "name (sku)", formatted with the US locale.
            holder.nameTextView.setText(String.format(Locale.US, "%s (%s)", item.name, item.sku));
            holder.quantityTextView.setText(String.valueOf(quantity));

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row reports itself disabled, so rows are for display only and don't respond to
            // clicks.
            return false;
        }

        /**
         * Inflates one row and stores its two text views in a ViewHolder set as the row's tag.
         * getView reads that tag back for recycled rows, so it avoids repeated view lookups.
         */
        private View inflateViews(ViewGroup parent) {
            Context context = parent.getContext();

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_discount_progress_list, parent, false);
            ViewHolder holder = new ViewHolder();

            holder.nameTextView = view.findViewById(R.id.name_text_view);
            holder.quantityTextView = view.findViewById(R.id.quantity_text_view);

            view.setTag(holder);

            return view;
        }
    }
}
