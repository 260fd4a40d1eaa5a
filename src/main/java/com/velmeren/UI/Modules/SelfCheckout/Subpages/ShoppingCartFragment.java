/*
 * Shows the self-checkout shopping cart: the order's items, a block of totals, a customer button
 * and a row of payment methods, all read from the order given to setOrder. onCreateView builds the
 * layout once, including the fixed sequence of total rows. invalidateShoppingCart then refreshes
 * totals, the customer text, the item list and which payment area is visible from the current
 * order, so setOrder must be called before it. Presses on an item's delete button and taps on a
 * payment method are passed up through this fragment's EventListener, and nothing is changed
 * locally.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

public class ShoppingCartFragment extends ICFragment {
    /**
     * Casts whatever listener was stored to this fragment's EventListener, so a listener of
     * another type fails with ClassCastException the first time it is used here.
     */
    @Override
    public EventListener getListener() { return (EventListener)super.getListener(); }
    /**
     * The order is shared with the payment-method adapter, which reads it on every call, and is
     * passed to each new item adapter.
     */
    private DBOrder mOrder;
    private TextView mPaymentInfoTextView;
    private GridView mPaymentMethodsGridView;
    private LinearLayout mOrderTotalsContainer;
    private ListView mOrderItemsListView;
    private Button mCustomerButton;

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_selfcheckout_shopping_cart, container, false);
        mCustomerButton = (Button)result.findViewById(R.id.customerButton);
        mOrderItemsListView = (ListView)result.findViewById(R.id.orderItemsListView);
        mOrderTotalsContainer = (LinearLayout)result.findViewById(R.id.orderTotalsContainer);
        mPaymentInfoTextView = (TextView)result.findViewById(R.id.paymentInfoTextView);
        mPaymentMethodsGridView = (GridView)result.findViewById(R.id.paymentMethodsGridView);

        PaymentMethodsAdapter adapter = new PaymentMethodsAdapter();

        // One column per available payment method puts them all in a single row; the column count
        // is fixed here when the view is created.
        mPaymentMethodsGridView.setNumColumns(adapter.getMethodsAvailable().size());
        mPaymentMethodsGridView.setAdapter(adapter);
        mPaymentMethodsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int location, long id) {
                // The tapped position is mapped back to the method through the adapter, so the
                // listener receives the same method that was drawn in that cell.
                PaymentMethod paymentMethod = (PaymentMethod)adapterView.getAdapter().getItem(location);

                if (getListener() != null) {
                    getListener().onPaymentMethodSelected(paymentMethod);
                }
            }
        });

        // The total rows must exist before invalidateTotals runs, because it reaches them by child
        // index.
        createTotalItems(result);

        return result;
    }

    /**
     * Builds nine children in this order: subtotal, separator, discount, separator, tax,
     * separator, total, separator, paid. That is index 0 to 8, and invalidateTotals depends on it,
     * so adding or reordering rows means updating those indices.
     */
    private void createTotalItems(View view) {
        createTotalView(view, LocalizationManager.getString(R.string.receipt_subtotal));
        createTotalSeparatorView(view);
        createTotalView(view, LocalizationManager.getString(R.string.receipt_discount));
        createTotalSeparatorView(view);
        createTotalView(view, LocalizationManager.getString(R.string.receipt_tax));
        createTotalSeparatorView(view);
        createTotalView(view, LocalizationManager.getString(R.string.receipt_total));
        createTotalSeparatorView(view);
        createTotalView(view, LocalizationManager.getString(R.string.receipt_paid));
    }

    /**
     * Only the label is set here; the amount stays empty until invalidateTotals fills it, and the
     * switch in the shared row layout is hidden because these rows are read-only.
     */
    private void createTotalView(View view, String value) {
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        View totalItemView = inflater.inflate(R.layout.item_of_orders_total_self_checkout, mOrderTotalsContainer, false);
        TextView nameTextView = (TextView) totalItemView.findViewById(R.id.totalNameTextView);
        SwitchCompat switchControl = (SwitchCompat)totalItemView.findViewById(R.id.switch_control);
        TextView sumTextView = (TextView) totalItemView.findViewById(R.id.totalSumTextView);
        switchControl.setVisibility(View.GONE);
        nameTextView.setTextSize(30.0f);
        sumTextView.setTextSize(30.0f);

        nameTextView.setText(value);
        mOrderTotalsContainer.addView(totalItemView);
    }

    private void createTotalSeparatorView(View view) {
        View separator = new View(view.getContext());
        // Produces a line one pixel high across the full width in the theme's primary color, since
        // the height 1 is taken as raw pixels.
        Integer coloredBackgroundColor = getResources().getColor(R.color.ic_theme_primary_color);
        separator.setBackgroundColor(coloredBackgroundColor);
        separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        mOrderTotalsContainer.addView(separator);
    }

    /**
     * Builds a fresh adapter over mOrder on every call, so the list always reflects the order's
     * current items; before onCreateView has run it does nothing.
     */
    public void setupAdapters() {
        if (mOrderItemsListView != null) {
            OrderItemsAdapter orderItemsAdapter = new OrderItemsAdapter(mOrder);
            orderItemsAdapter.setListener(new OrderItemsAdapter.EventListener() {
                @Override
                public void onDeleteButtonPressed(int position, DBOrderItem orderItem) {
                    ShoppingCartFragment.this.onDeleteButtonPressed(position, orderItem);
                }
            });
            mOrderItemsListView.setAdapter(orderItemsAdapter);
        }
    }

    private void onDeleteButtonPressed(int position, DBOrderItem orderItem) {
        if (getListener() != null) {
            getListener().onDeleteButtonPressed(position, orderItem);
        }
    }

    /**
     * Does nothing until the view exists, because the total rows and lists are only created in
     * onCreateView.
     */
    public void invalidateShoppingCart() {
        if (getView() != null) {
            invalidateTotals(mOrder.getSubTotalExclTax(), mOrder.getDiscount(), mOrder.getTaxAmount(), mOrder.getTotal(), mOrder.getPaidTotal());
            invalidateCustomerText(mOrder.getCustomer());
            setupAdapters();
            mOrderItemsListView.invalidateViews();
            // True when the order has at least one item: then the payment grid is shown and the
            // info text hidden; an empty cart shows the info text instead.
            boolean isOrderEmpty = !mOrder.getItems().isEmpty();
            mPaymentMethodsGridView.setVisibility(isOrderEmpty ? View.VISIBLE : View.GONE);
            mPaymentInfoTextView.setVisibility(isOrderEmpty ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Writes each amount into the sum field of the rows at even indices 0, 2, 4, 6 and 8, matching
     * the order built in createTotalItems.
     */
    private void invalidateTotals(double subtotal, double discount, double tax, double total, double paid) {
        ((TextView)mOrderTotalsContainer.getChildAt(0).findViewById(R.id.totalSumTextView)).setText(Money.formatCurrency(subtotal));
        ((TextView)mOrderTotalsContainer.getChildAt(2).findViewById(R.id.totalSumTextView)).setText(Money.formatCurrency(discount));
        ((TextView)mOrderTotalsContainer.getChildAt(4).findViewById(R.id.totalSumTextView)).setText(Money.formatCurrency(tax));
        ((TextView)mOrderTotalsContainer.getChildAt(6).findViewById(R.id.totalSumTextView)).setText(Money.formatCurrency(total));
        ((TextView)mOrderTotalsContainer.getChildAt(8).findViewById(R.id.totalSumTextView)).setText(Money.formatCurrency(paid));
        // Example: with discount 0.0, rows 2 and 3 (the discount row and the separator below it)
        // are hidden; with paid 0.0, rows 7 and 8 (the separator above paid and the paid row) are
        // hidden. This keeps no separator dangling in either case.
        int discountVisibility = discount == 0.0 ? View.GONE : View.VISIBLE;
        int paidVisibility = paid == 0.0 ? View.GONE : View.VISIBLE;
        mOrderTotalsContainer.getChildAt(2).setVisibility(discountVisibility);
        mOrderTotalsContainer.getChildAt(3).setVisibility(discountVisibility);
        mOrderTotalsContainer.getChildAt(7).setVisibility(paidVisibility);
        mOrderTotalsContainer.getChildAt(8).setVisibility(paidVisibility);
    }

    /**
     * The text starts as the localized initial prompt and is replaced by the customer's full name
     * only for a valid customer, with the house-account balance added in parentheses when one
     * exists.
     */
    public void invalidateCustomerText(DBCustomer customer) {
        String customerText = LocalizationManager.getString(R.string.selfcheckout_customer_initial_text);

        if (DBCustomer.isValidCustomer(customer)) {
            customerText = customer.fullName;

            DBGiftCard houseAccount = customer.getHouseAccount();
            if (houseAccount != null) {
                customerText = String.format("%s (Balance: %s)", customerText, Money.formatCurrency(houseAccount.remainingAmount));
            }
        }

        mCustomerButton.setText(customerText);
        // The button is shown only for a valid customer, so the initial prompt text is set but
        // never visible.
        mCustomerButton.setVisibility(!DBCustomer.isValidCustomer(customer) ? View.GONE : View.VISIBLE);
    }

    public void clearSelections() {
    }

    /**
     * Asks the order for the available self-checkout methods on every call, so count, items and
     * ids follow the current state of mOrder.
     */
    private class PaymentMethodsAdapter extends BaseAdapter {
        public PaymentMethodsAdapter() {
        }

        public List<PaymentMethod> getMethodsAvailable() {
            return PaymentMethod.getMethodsAvailableForSelfCheckout(mOrder);
        }

        @Override
        public int getCount() {
            return getMethodsAvailable().size();
        }

        @Override
        public PaymentMethod getItem(int position) {
            return getMethodsAvailable().get(position);
        }

        @Override
        public long getItemId(int position) {
            PaymentMethod paymentMethod = getItem(position);
            // Each method type's id serves as the item id, which backs the hasStableIds promise
            // below.
            return paymentMethod.type.getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a view is inflated only when none is offered, and its ViewHolder
            // tag avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = inflateViews(parent);
            }

            ViewHolder viewHolder = (ViewHolder)convertView.getTag();
            PaymentMethod paymentMethod = getItem(position);
            viewHolder.iconView.setText(paymentMethod.iconResourceId);
            viewHolder.textView.setText(paymentMethod.getDescription());

            return convertView;
        }

        private View inflateViews(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            LinearLayout methodView = (LinearLayout)inflater.inflate(R.layout.selfcheckout_item_payment_method, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.iconView = (MaterialGlyphView)methodView.findViewById(R.id.iconView);
            viewHolder.textView = (TextView)methodView.findViewById(R.id.textView);
            methodView.setTag(viewHolder);

            return methodView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        protected class ViewHolder {
            public MaterialGlyphView iconView;
            public TextView textView;
        }
    }

    /**
     * Lists the order's items, each with a name, total, optional attribute description and delete
     * button.
     */
    public static class OrderItemsAdapter extends BaseAdapter {
        private EventListener mListener;
        private final DBOrder mOrder;

        public DBOrder getOrder() {
            return mOrder;
        }

        public OrderItemsAdapter(DBOrder order) {
            mOrder = order;
        }

        @Override
        public int getCount() {
            // A null order yields an empty list, so getItem is never reached without an order.
            return mOrder == null ? 0 : mOrder.getItems().size();
        }

        @Override
        public DBOrderItem getItem(int position) {
            return mOrder.getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).mobileId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflateViews(parent);
            }

            ViewHolder viewHolder = (ViewHolder)convertView.getTag();
            final DBOrderItem item = getItem(position);

            // The attribute description is built with default receipt settings; when empty, the
            // description line is hidden.
            ReceiptSettings receiptSettings = new ReceiptSettings();
            String description = item.getAttributesDescription(receiptSettings);

            viewHolder.productNameTextView.setText(item.name);
            viewHolder.totalTextView.setText(Money.formatCurrency(item.total));
            viewHolder.descriptionTextView.setText(description);
            viewHolder.descriptionTextView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

            // Colors and background are set on every bind because a recycled row may carry state
            // from an earlier item.
            int textColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_colored_text_color);
            viewHolder.productNameTextView.setTextColor(textColor);
            viewHolder.totalTextView.setTextColor(textColor);
            viewHolder.descriptionTextView.setTextColor(textColor);

            convertView.setBackgroundColor(Color.TRANSPARENT);

            // The click handler is reattached on each bind so that it captures this row's position
            // and item rather than those of the item the view showed before.
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The camera-operation view is shown before the listener is told, and it stays
                    // visible on this row.
                    viewHolder.itemCameraOperationView.setVisibility(View.VISIBLE);

                    if (mListener != null) {
                        mListener.onDeleteButtonPressed(position, item);
                    }
                }
            });

            return convertView;
        }

        private View inflateViews(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.selfcheckout_item_of_order, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.itemCameraOperationView = itemView.findViewById(R.id.itemCameraOperationView);
            viewHolder.productNameTextView = (TextView)itemView.findViewById(R.id.productNameTextView);
            viewHolder.descriptionTextView = (TextView)itemView.findViewById(R.id.extendedDescriptionTextView);
            viewHolder.totalTextView = (TextView)itemView.findViewById(R.id.totalTextView);
            viewHolder.deleteButton = (TextView)itemView.findViewById(R.id.deleteButton);
            itemView.setTag(viewHolder);

            return itemView;
        }

        public void setListener(EventListener listener) {
            try {
                mListener = listener;
            } catch (ClassCastException e) {
                throw new ClassCastException(listener.toString() + " must implement EventListener");
            }
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        public interface EventListener extends ICFragment.EventListener {
            void onDeleteButtonPressed(int position, DBOrderItem orderItem);
        }

        protected class ViewHolder {
            public View itemCameraOperationView;
            public TextView productNameTextView;
            public TextView descriptionTextView;
            public TextView totalTextView;
            public TextView deleteButton;
        }
    }

    /**
     * The host must implement this to receive item deletions and payment-method choices; the
     * fragment only forwards them.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onDeleteButtonPressed(int position, DBOrderItem orderItem);
        void onPaymentMethodSelected(PaymentMethod paymentMethod);
    }
}
