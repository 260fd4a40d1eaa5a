/*
 * Shows the order's items as a list together with its subtotal, tax, discount and total, and
 * passes item taps, item deletions and the close, clear, discounts and check-out buttons to the
 * listener. setOrder and onCreateView both call invalidateView, which returns early until both the
 * order and the views exist, so the two may run in either order. Each refresh sets a new adapter.
 * On attach, the adapter registers its own data observer and triggers it, which builds the row
 * list. Meal sides get no rows of their own and appear in their meal's row, where their totals are
 * added to the meal's total.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class SelfOrderingShoppingCartFragment extends ICFragment implements View.OnClickListener {
    private DBOrder mOrder;

    private RecyclerView mOrderItemsRecyclerView;
    private TextView mOrderSubtotalTextView;
    private TextView mOrderTaxTextView;
    private TextView mOrderTotalTextView;
    private TextView mOrderDiscountTextView;
    private TextView mOrderDiscountLabelTextView;

    private View mContainerView;
    private View mCloseShoppingCartButton;
    private View mClearOrderButton;
    private View mDiscountsButton;
    private View mCheckOutButton;

    public interface EventListener extends ICFragment.EventListener {
        void onClickOrderItem(DBOrderItem orderItem);
        void onDeleteOrderItem(DBOrderItem orderItem);

        void onCloseShoppingCart();
        void onClearOrder();
        void onShowDiscounts();
        void onCheckOut(DBOrder order);
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_so_shopping_cart, container, false);

        mOrderItemsRecyclerView = view.findViewById(R.id.order_items_recycler_view);
        mOrderSubtotalTextView = view.findViewById(R.id.order_subtotal);
        mOrderDiscountLabelTextView = view.findViewById(R.id.order_discount_label);
        mOrderDiscountTextView = view.findViewById(R.id.order_discount);
        mOrderTaxTextView = view.findViewById(R.id.order_tax);
        mOrderTotalTextView = view.findViewById(R.id.order_total);
        mContainerView = view.findViewById(R.id.container);

        mOrderItemsRecyclerView.setLayoutManager(new LinearLayoutManager(
                getActivity(), RecyclerView.VERTICAL, false));

        mCloseShoppingCartButton = view.findViewById(R.id.close_button);
        mClearOrderButton = view.findViewById(R.id.clear_order_button);
        mDiscountsButton = view.findViewById(R.id.add_discount_button);
        mCheckOutButton = view.findViewById(R.id.check_out_button);

        mCloseShoppingCartButton.setOnClickListener(this);
        mClearOrderButton.setOnClickListener(this);
        mDiscountsButton.setOnClickListener(this);
        mCheckOutButton.setOnClickListener(this);
        // Clicks on the container also reach onClick, which matches no branch for it.
        mContainerView.setOnClickListener(this);

        invalidateView();

        return view;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, every click is ignored.
        if (getListener() == null) {
            return;
        }

        if (v == mCloseShoppingCartButton) {
            getListener().onCloseShoppingCart();
        }
        if (v == mClearOrderButton) {
            getListener().onClearOrder();
        }
        if (v == mDiscountsButton) {
            getListener().onShowDiscounts();
        }
        if (v == mCheckOutButton) {
            getListener().onCheckOut(mOrder);
        }
    }

    public void invalidateView() {
        // The recycler view is null until onCreateView has run.
        if (mOrder == null || mOrderItemsRecyclerView == null) {
            return;
        }

        mOrderSubtotalTextView.setText(Money.formatCurrency(mOrder.getSubTotalExclTax()));
        mOrderTaxTextView.setText(Money.formatCurrency(mOrder.getTaxAmount()));
        mOrderDiscountTextView.setText(Money.formatCurrency(mOrder.getDiscount()));
        mOrderTotalTextView.setText(Money.formatCurrency(mOrder.getCustomerTotal()));

        // The discount and its label are hidden when the discount is exactly 0; the label copies
        // the value's visibility.
        mOrderDiscountTextView.setVisibility(mOrder.getDiscount() != 0 ? View.VISIBLE : View.GONE);
        mOrderDiscountLabelTextView.setVisibility(mOrderDiscountTextView.getVisibility());

        // A new adapter on every refresh rebuilds all rows from the current contents of the order.
        mOrderItemsRecyclerView.setAdapter(new OrderItemsAdapter(mOrder));

        // The discounts button is always hidden
        mDiscountsButton.setVisibility(View.GONE);
    }

    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    // region OrderItemsAdapter

    private class OrderItemsAdapter extends RecyclerView.Adapter<OrderItemsAdapter.ViewHolder> {
        private final DBOrder mOrder;
        private List<DBOrderItem> mOrderItems;

        /**
         * Used to format modifier descriptions for on-screen display rather than printing.
         */
        private final ReceiptSettings mReceiptSettings = new ReceiptSettings(ReceiptSettings.RenderMode.DISPLAY);

        public OrderItemsAdapter(DBOrder order) {
            mOrder = order;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // mOrderItems stays null until the observer's onChanged runs; registering the observer
            // and then notifying fills it when the adapter is attached.
            registerAdapterDataObserver(mDataObserver);
            notifyDataSetChanged();
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            // Unregistered on detach, so later notifications no longer rebuild the row list.
            unregisterAdapterDataObserver(mDataObserver);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_so_order_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final DBOrderItem item = mOrderItems.get(position);
            holder.mItemTitleTextView.setText(item.getDisplayName());
            holder.mItemQuantityTextView.setText(item.formatQuantity());

            // An item with a total of 0 is recalculated before its total is read.
            if (item.total == 0) {
                item.recalculateTotal(true);
            }

            List<DBOrderItem> mealSides = item.isMeal ? mOrder.getMealSidesItems(item.mealGroupNumber) : new ArrayList<DBOrderItem>();

            double total = item.getVisibleTotal();
            // A meal row shows the meal's visible total plus its sides' totals; for example, 6.00
            // plus sides of 1.50 and 0 gives 7.50. A standalone item shows its visible total
            // alone.
            total = item.isMeal ? total + ListHelper.sumDouble(mealSides, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                @Override
                public Double getItem(DBOrderItem item) {
                    if (item.total == 0) {
                        item.recalculateTotal(true);
                    }

                    return item.total;
                }
            }) : total;

            holder.mItemTotalTextView.setText(Money.formatCurrency(total));

            String modifiersDescription = item.getMenuModifiersDescription(mReceiptSettings);
            holder.mModifiersTextView.setText(modifiersDescription);
            holder.mModifiersTextView.setVisibility(TextUtils.isEmpty(modifiersDescription) ? View.GONE : View.VISIBLE);

            // Builds one line per side: quantity, "x", the name, modifiers in parentheses if there
            // are any, and " @ " with the side's price only when its total is above 0, so sides
            // with a zero total show no price.
            String mealItems = "";
            if (item.isMeal) {
                for (DBOrderItem itemMeal : mOrder.getMealSidesItems(item.mealGroupNumber)) {
                    if (!mealItems.isEmpty()) {
                        mealItems += "\n";
                    }
                    mealItems += String.format("%sx    ", itemMeal.formatQuantity());
                    mealItems += itemMeal.getDisplayName();

                    String mealModifiers = itemMeal.getMenuModifiersDescription(mReceiptSettings);
                    if (!TextUtils.isEmpty(mealModifiers)) {
                        mealItems += String.format(" (%s)", mealModifiers);
                    }

                    // Recalculates a zero total before the price check, so a side is not skipped
                    // only because its total had not been computed yet.
                    if (itemMeal.total == 0) {
                        itemMeal.recalculateTotal(true);
                    }

                    if (itemMeal.total > 0) {
                        mealItems += String.format(" @ %s", Money.formatCurrency(itemMeal.getVisibleTotal()));
                    }
                }
            }

            holder.mMealItemsTextView.setText(mealItems);
            // Non-meal items have no side lines, so this view is hidden for them.
            holder.mMealItemsTextView.setVisibility(TextUtils.isEmpty(mealItems) ? View.GONE : View.VISIBLE);

            // Listeners are set again on each bind so they capture the item now in this row; the
            // fragment's listener is looked up at click time.
            holder.mRemoveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getListener() != null) {
                        getListener().onDeleteOrderItem(item);
                    }
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getListener() != null) {
                        getListener().onClickOrderItem(item);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mOrderItems.size();
        }

        private final RecyclerView.AdapterDataObserver mDataObserver =
            new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    // Keeps meals and items with no meal group number. For example, a burger meal
                    // with group 3 is kept, the fries in group 3 are dropped and appear in the
                    // meal's row, and a standalone drink is kept.
                    mOrderItems = ListHelper.filter(mOrder.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                        public Boolean getItem(DBOrderItem item) {
                            return item.isMeal || item.mealGroupNumber == null;
                        }
                    });
                }
            };

        /**
         * Looks up the row's views once when the holder is created, so binding does not search the
         * layout again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView mItemTitleTextView;
            final TextView mItemQuantityTextView;
            final TextView mItemTotalTextView;
            final View mRemoveButton;
            final TextView mModifiersTextView;
            final TextView mMealItemsTextView;

            ViewHolder(View itemView) {
                super(itemView);

                mItemTitleTextView = itemView.findViewById(R.id.order_item_title);
                mItemQuantityTextView = itemView.findViewById(R.id.order_item_quantity);
                mItemTotalTextView = itemView.findViewById(R.id.order_item_total);
                mRemoveButton = itemView.findViewById(R.id.order_item_remove_button);
                mModifiersTextView = itemView.findViewById(R.id.order_item_modifiers);
                mMealItemsTextView = itemView.findViewById(R.id.meal_items);
            }
        }
    }

    // endregion
}
