/*
 * Shows a list of products by SKU and name and remembers which row was tapped. Products can arrive
 * before or after the view exists, so setFreeItems and onViewCreated both call bindData. bindData
 * attaches an adapter only when both the list and the view are present, so whichever call comes
 * last does the binding. A tap stores the row's item, which the owner reads later through
 * getSelectedProduct.
 */
package com.velmeren.UI.Modules.Register.Subpages.Astro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

public class AstroRewardItemsFragment extends ICFragment {
    private ListView mListView;
    private List<DBProductService.SearchItem> mProducts;
    /**
     * Last tapped product; stays null until the first tap and is not cleared when the list is
     * rebound.
     */
    private DBProductService.SearchItem mSelectedProduct;

    /**
     * If this runs before onCreateView, bindData does nothing and binding waits for onViewCreated.
     */
    public void setFreeItems(List<DBProductService.SearchItem> products) {
        mProducts = products;
        bindData();
    }

    public DBProductService.SearchItem getSelectedProduct() {
        return mSelectedProduct;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_list, container, false);
        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setOnItemClickListener(mOnItemClickListener);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindData();
    }

    /**
     * The getView check matters because mListView is only assigned in onCreateView. Each call
     * builds a new adapter over the same list reference.
     */
    private void bindData() {
        if (mProducts != null && getView() != null) {
            mListView.setAdapter(new AstroRewardItemsAdapter(mProducts));
        }
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // With no header rows, the parent returns the adapter's getItem for this position, so
            // the cast to SearchItem holds.
            mSelectedProduct = (DBProductService.SearchItem) parent.getItemAtPosition(position);
        }
    };

    /**
     * Backs the list with the given list reference, showing each item's SKU and name in one row.
     */
    private static class AstroRewardItemsAdapter extends BaseAdapter {
        private final List<DBProductService.SearchItem> mProducts;

        public AstroRewardItemsAdapter(List<DBProductService.SearchItem> products) {
            this.mProducts = products;
        }

        @Override
        public int getCount() {
            return mProducts.size();
        }

        @Override
        public DBProductService.SearchItem getItem(int position) {
            return mProducts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; selection works by position, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a row is inflated only when no old view is passed in, and its
            // ViewHolder tag spares repeated findViewById calls.
            if (convertView == null) {
                convertView = inflateViews(parent);
            }

            ViewHolder viewHolder = (ViewHolder)convertView.getTag();

            DBProductService.SearchItem item = getItem(position);

            viewHolder.skuView.setText(item.sku);
            viewHolder.nameView.setText(item.name);

            return convertView;
        }

        private View inflateViews(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.item_astro_reward_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.skuView = (TextView)itemView.findViewById(R.id.sku_text_view);
            holder.nameView = (TextView)itemView.findViewById(R.id.name_text_view);

            // The holder stored here is what getView reads back through getTag on recycled rows.
            itemView.setTag(holder);

            return itemView;
        }

        protected static class ViewHolder {
            public TextView nameView;
            public TextView skuView;
        }
    }
}
