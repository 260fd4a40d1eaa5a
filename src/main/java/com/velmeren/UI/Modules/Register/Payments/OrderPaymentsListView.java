/*
 * Shows an order's payments as rows with the method name, amount, details, a delete button and a
 * progress bar. The rows come from a list built on first use: the order's own payments, then any
 * extra payments, then the optional filter. That list is cached until invalidateViews clears it.
 * The adapter reads the cached list for its count, items and rows, and passes click, long-click
 * and delete actions to the EventListener. The listener also decides whether amounts are negated
 * as refunds and whether a payment has an operation running. setOrder and setAdditionalPayments
 * leave the cache alone, so call invalidateViews after them.
 */
package com.velmeren.UI.Modules.Register.Payments;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.LimitedHeightList;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OrderPaymentsListView extends LimitedHeightList {
    private DBOrder mOrder;
    /**
     * Extra payments appended after the order's own ones; replaced by an empty list on first read
     * if null.
     */
    private List<DBPayment> mAdditionalPayments;
    /**
     * Cached merged and filtered rows; null means getPayments rebuilds it on its next call.
     */
    private List<DBPayment> mPayments;

    /**
     * Global switch, combined with per-payment checks in getView before a delete button is shown.
     */
    private boolean mShouldShowDeleteButtons = true;
    /**
     * When set, only payments for which it returns true become rows.
     */
    private ListHelper.ItemDelegate<DBPayment, Boolean> mItemFilterDelegate;

    public interface EventListener {
        boolean isRefund();
        boolean isPaymentInProcess(DBPayment payment);
        void onPaymentClick(DBPayment payment, OrderPaymentsListView listView);
        void onPaymentLongClick(DBPayment payment, OrderPaymentsListView listView);
        void onPaymentDelete(DBPayment payment, OrderPaymentsListView listView);
    }

    /**
     * May be null; rows then ignore taps, show amounts unnegated and never show progress.
     */
    EventListener mEventListener;

    public EventListener getListener() {
        return mEventListener;
    }

    public void setListener(EventListener listener) {
        // Skips the redraw when the same listener is set again.
        if (mEventListener == listener) {
            return;
        }

        mEventListener = listener;

        // Clearing also drops list-level item listeners; rows carry their own listeners that check
        // for a null listener.
        if (mEventListener == null) {
            setOnItemClickListener(null);
            setOnItemLongClickListener(null);
        }

        // Rows read the listener once per bind, so they must be rebound to pick up the new one.
        invalidateViews();
    }

    public OrderPaymentsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        instanceInitialize(attrs);
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    public void setItemFilterDelegate(ListHelper.ItemDelegate<DBPayment, Boolean> itemFilterDelegate) {
        // Invalidating drops the cached list so the new filter is applied on the next rebuild.
        mItemFilterDelegate = itemFilterDelegate;
        invalidateViews();
    }

    private void instanceInitialize(AttributeSet attrs) {
        PaymentsAdapter paymentsAdapter = new PaymentsAdapter();
        setAdapter(paymentsAdapter);
    }

    /**
     * Returns null without an order. For example, 2 order payments plus 1 additional payment, with
     * the filter rejecting one, gives 2 rows, kept until invalidateViews.
     */
    private List<DBPayment> getPayments() {
        DBOrder order = getOrder();

        if (order == null) {
            return null;
        }

        if (mPayments == null) {
            mPayments = new ArrayList<>();
            mPayments.addAll(order.getPayments());
            mPayments.addAll(getAdditionalPayments());
            if (mItemFilterDelegate != null) {
                mPayments = ListHelper.filter(mPayments, mItemFilterDelegate);
            }
        }

        return mPayments;
    }

    @Override
    public void invalidateViews() {
        super.invalidateViews();
        // Dropping the cache makes the next adapter call rebuild rows from the current order,
        // additional payments and filter.
        mPayments = null;
    }

    private DBPayment getPaymentAt(int index) {
        List<DBPayment> payments = getPayments();

        if (payments == null) {
            return null;
        }

        // Out-of-range indexes give null here instead of an exception.
        try {
            return payments.get(index);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public void setShouldShowDeleteButtons(boolean shouldShow) {
        mShouldShowDeleteButtons = shouldShow;
    }

    public boolean shouldShowDeleteButtons() {
        return mShouldShowDeleteButtons;
    }

    public List<DBPayment> getAdditionalPayments() {
        // Creating the list on demand lets getPayments add it without a null check. Callers adding
        // to the returned list change later rebuilds.
        if (mAdditionalPayments == null) {
            mAdditionalPayments = new ArrayList<>();
        }

        return mAdditionalPayments;
    }

    public void setAdditionalPayments(List<DBPayment> additionalPayments) {
        mAdditionalPayments = additionalPayments;
    }

    public class PaymentsAdapter extends BaseAdapter {

        PaymentsAdapter() {}

        @Override
        public int getCount() {
            List<DBPayment> payments = getPayments();
            // No order means no rows.
            if (payments == null) {
                return 0;
            }

            return payments.size();
        }

        @Override
        public DBPayment getItem(int position) {
            List<DBPayment> payments = getPayments();
            if (payments == null) {
                return null;
            }

            // Unlike getPaymentAt, an out-of-range position throws here.
            return payments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from each payment's mobileId, which is why hasStableIds can report true.
            return getItem(position).mobileId;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is offered; either way its holder is
            // read from the tag.
            if (convertView == null) {
                convertView = inflateViews(parent);
            }

            ViewHolder holder = (ViewHolder)convertView.getTag();

            DBPayment payment = getItem(position);
            PaymentMethod paymentMethod = payment.getPaymentMethod();
            final EventListener listener = getListener();

            String methodName = payment.getMethodName();
            // An offline payment gets the localized offline word in parentheses after its method
            // name.
            if (payment.isOffline) {
                methodName = String.format("%s (%s)", methodName, LocalizationManager.getString(R.string.app_general_offline));
            }
            String paymentDetails = payment.getPaymentDetails();
            if (payment.isVoid()) {
                // The void notice goes on its own line, and its text keeps the details line
                // visible.
                paymentDetails += "\n" + LocalizationManager.getString(R.string.will_be_voided_suffix);
            }

            // For example, 20 paid plus 5 overpaid shows 25, or -25 for a refund. A discount tied
            // to this payment replaces the amount with its own, unnegated value.
            double paymentAmount = payment.paymentAmount + payment.overPaymentAmount;

            if (listener != null && listener.isRefund()) {
                paymentAmount = -paymentAmount;
            }

            final DBOrder order = getOrder();

            if (order != null) {
                // Picks the first applied discount whose paymentMobileId equals this payment's
                // mobileId.
                DBDiscount paymentDiscount = ListHelper.firstOrDefault(
                        getOrder().getAppliedDiscounts(),
                        new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                            @Override
                            public Boolean getItem(DBDiscount entity) {
                                return Objects.equals(entity.paymentMobileId, payment.mobileId);
                            }
                        });

                if (paymentDiscount != null) {
                    paymentAmount = paymentDiscount.amount;
                }
            }

            holder.methodTextView.setText(methodName);
            holder.amountTextView.setText(Money.formatCurrency(paymentAmount));
            holder.descriptionTextView.setText(paymentDetails);

            // Listeners are set again on every bind because recycled views would otherwise act on
            // the payment they showed before. A disabled list ignores the tap.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!OrderPaymentsListView.this.isEnabled()) {
                        return;
                    }

                    if (listener != null) {
                        listener.onPaymentClick(payment, OrderPaymentsListView.this);
                    }
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!OrderPaymentsListView.this.isEnabled()) {
                        // Returning true even when disabled consumes the long press.
                        return true;
                    }

                    if (listener != null) {
                        listener.onPaymentLongClick(payment, OrderPaymentsListView.this);
                    }
                    return true;
                }
            });

            holder.deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!OrderPaymentsListView.this.isEnabled()) {
                        return;
                    }

                    if (listener != null) {
                        listener.onPaymentDelete(payment, OrderPaymentsListView.this);
                    }
                }
            });

            // A delete button needs four things: the global switch is on, the method exists and is
            // cancelable for this order, no operation is running, and the payment is not void. So
            // it and the progress bar are never visible together.
            boolean shouldShowDeleteButton = paymentMethod != null && paymentMethod.isCancelable(order);
            boolean deletionInProcess = listener != null && listener.isPaymentInProcess(payment);
            shouldShowDeleteButton = shouldShowDeleteButtons() && shouldShowDeleteButton && !deletionInProcess;
            shouldShowDeleteButton &= !payment.isVoid();

            // An empty details text hides the description line instead of leaving a blank row.
            boolean shouldShowDetails = !TextUtils.isEmpty(paymentDetails);

            holder.deleteButton.setVisibility(shouldShowDeleteButton ? VISIBLE : GONE);
            holder.progressBar.setVisibility(deletionInProcess ? VISIBLE : GONE);
            holder.descriptionTextView.setVisibility(shouldShowDetails ? VISIBLE : GONE);

            return convertView;
        }

        private View inflateViews(ViewGroup parent) {
            // attachToRoot is false because the list attaches rows itself; parent is still passed
            // so the layout parameters apply.
            final View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment, parent, false);
            ViewHolder holder = new ViewHolder();

            holder.methodTextView = (TextView)convertView.findViewById(R.id.methodTextView);
            holder.descriptionTextView = (TextView)convertView.findViewById(R.id.descriptionTextView);
            holder.amountTextView = (TextView)convertView.findViewById(R.id.amountTextView);
            holder.deleteButton = (Button)convertView.findViewById(R.id.deleteButton);
            holder.progressBar = (ProgressBar)convertView.findViewById(R.id.operationProgressBar);

            // Storing the holder in the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);

            return convertView;
        }

        class ViewHolder {
            TextView methodTextView;
            TextView descriptionTextView;
            TextView amountTextView;
            Button deleteButton;
            ProgressBar progressBar;
        }
    }

}
