/*
 * Shows each order item as a list row with its name, its visible total and a quantity that the
 * plus and minus buttons change. The quantities live in one insertion-ordered map, and the adapter
 * reads and writes that map directly. setOrderItems replaces the map and rebuilds the adapter once
 * the view exists; before that the data is only stored, and onViewCreated binds it. getOrderItems
 * hands back the same map, so a caller sees every tap made since the last setOrderItems.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class OrderItemsFragment extends ICFragment {

    /**
     * Sentinel for no upper limit: while mMaxQuantity equals this, the plus button stays enabled
     * at any quantity.
     */
    public static final int DEFAULT_MAX_QUANTITY = -1;

    /**
     * Caches a row's subviews and is stored as the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    private static class ItemVH {
        final TextView nameTextView;
        final TextView totalTextView;
        final Button plusButton;
        final Button minusButton;
        final TextView quantityTextView;

        public ItemVH(View view) {
            nameTextView = (TextView) view.findViewById(R.id.name_text_view);
            totalTextView = (TextView) view.findViewById(R.id.totalTextView);
            plusButton = (Button) view.findViewById(R.id.plusButton);
            minusButton = (Button) view.findViewById(R.id.minusButton);
            quantityTextView = (TextView) view.findViewById(R.id.valueTextView);
        }
    }

    private ListView mListView;
    /**
     * Maps each order item to its chosen quantity; the insertion order fixes the row order,
     * because getItem indexes into the key set.
     */
    private LinkedHashMap<DBOrderItem, Integer> mOrderItems = new LinkedHashMap<>();
    private int mMaxQuantity = DEFAULT_MAX_QUANTITY;

    /**
     * Returns the internal map itself, not a copy.
     */
    public Map<DBOrderItem, Integer> getOrderItems() {
        return mOrderItems;
    }

    public void setOrderItems(Map<DBOrderItem, Integer> orderItems) {
        // Copies into a fresh map, so the plus and minus buttons never write into the caller's
        // map; null yields an empty list.
        mOrderItems = new LinkedHashMap<>();
        if (orderItems != null) {
            mOrderItems.putAll(orderItems);
        }
        invalidateView();
    }

    /**
     * Does not redraw; the limit applies the next time rows are bound.
     */
    public void setMaxQuantity(int maxItem) {
        mMaxQuantity = maxItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_items, container, false);

        mListView = (ListView) rootView.findViewById(R.id.listView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    private void invalidateView() {
        // mListView is assigned only in onCreateView, so without this guard a call made before the
        // view exists would fail.
        if (getView() == null) {
            return;
        }

        // A new adapter is built rather than notifying the old one, which also rebinds every
        // visible row.
        OrderItemsAdapter adapter = new OrderItemsAdapter();
        mListView.setAdapter(adapter);
    }

    private class OrderItemsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mOrderItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Copies the key set on each call, so position 0 is always the first inserted item.
            return new ArrayList<>(mOrderItems.keySet()).get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final ItemVH vh;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_of_order_checkbox,
                        parent, false);
                vh = new ItemVH(view);
                view.setTag(vh);
            } else {
                vh = (ItemVH)view.getTag();
            }

            final DBOrderItem orderItem = (DBOrderItem) getItem(position);
            vh.nameTextView.setText(orderItem.name);
            vh.totalTextView.setText(Money.formatCurrency(orderItem.getVisibleTotal()));

            // Unboxes the stored quantity; every row's item is a key of the map, because rows come
            // from its key set.
            int quantity = mOrderItems.get(orderItem);
            invalidateItemQuantity(vh, quantity);

            final ItemVH itemVH = vh;
            // Listeners are reattached on every bind because a recycled row may now show another
            // item; each click reads the current value from the map, since earlier taps may have
            // changed it.
            vh.plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int quantity = mOrderItems.get(orderItem);

                    mOrderItems.put(orderItem, ++quantity);
                    invalidateItemQuantity(itemVH, quantity);
                }
            });

            vh.minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int quantity = mOrderItems.get(orderItem);

                    mOrderItems.put(orderItem, --quantity);
                    invalidateItemQuantity(itemVH, quantity);
                }
            });

            return view;
        }

        private void invalidateItemQuantity(ItemVH vh, int quantity) {
            vh.quantityTextView.setText(String.valueOf(quantity));
            // With a limit of 3, quantity 2 leaves plus enabled; one tap stores 3 and disables it.
            // With the -1 sentinel, plus is always enabled.
            vh.plusButton.setEnabled(mMaxQuantity == DEFAULT_MAX_QUANTITY || quantity < mMaxQuantity);
            // Keeps the quantity from going below zero, because minus is disabled at 0.
            vh.minusButton.setEnabled(quantity != 0);
        }
    }
}
