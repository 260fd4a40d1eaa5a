/*
 * Lists an order's payments, plus any extra payments, that can still have a tip adjusted, and
 * forwards taps to an EventListener. onCreateView configures an OrderPaymentsListView with the
 * order and extra payments, hides delete buttons, and filters to payments where isTipAdjustable()
 * is true and isTipAdjusted is false. onViewCreated then checks the resulting count: with one
 * payment it clicks it once per fragment instance, and with none it hides the list and reports it
 * empty. setOrder and any additions to getAdditionalPayments must happen before the view is
 * created, since onCreateView reads them.
 */
package com.velmeren.UI.Modules.Orders.TipAdjustment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.OrderPaymentsListView;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class TipAdjustPaymentListFragment extends ICFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onPaymentClick(DBPayment payment, TipAdjustPaymentListFragment fragment);
        void onPaymentListEmpty(TipAdjustPaymentListFragment fragment);
    }

    protected OrderPaymentsListView mPaymentsListView;

    private EventListener mListener;
    private DBOrder mOrder;

    /**
     * Created lazily so getAdditionalPayments never returns null, and callers can add to the
     * returned list directly.
     */
    private List<DBPayment> mAdditionalPayments;

    /**
     * Limits the one-payment automatic click to the first onViewCreated of this instance; later
     * view recreations skip it.
     */
    private boolean mIsAutoSelectNeeded = true;

    public List<DBPayment> getAdditionalPayments() {
        if (mAdditionalPayments == null) {
            mAdditionalPayments = new ArrayList<>();
        }
        return mAdditionalPayments;
    }

    @Override
    public TipAdjustPaymentListFragment.EventListener getListener() {
        return mListener;
    }

    public void setListener(TipAdjustPaymentListFragment.EventListener listener) {
        this.mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tip_adjust_payment_list, container,
                false);

        mPaymentsListView = (OrderPaymentsListView) view.findViewById(R.id.paymentsListView);
        // Only clicks are forwarded. Delete and long-click do nothing, no payment is reported as
        // in process, and the list is never treated as a refund.
        mPaymentsListView.setListener(new OrderPaymentsListView.EventListener() {
            @Override
            public void onPaymentClick(DBPayment payment, OrderPaymentsListView view) {
                TipAdjustPaymentListFragment.EventListener listener = getListener();
                if (listener != null) {
                    listener.onPaymentClick(payment, TipAdjustPaymentListFragment.this);
                }
            }
            @Override
            public void onPaymentDelete(DBPayment payment, OrderPaymentsListView view) {}
            @Override
            public void onPaymentLongClick(DBPayment payment, OrderPaymentsListView view) {
            }
            @Override
            public boolean isPaymentInProcess(DBPayment payment) {
                return false;
            }
            @Override
            public boolean isRefund() {
                return false;
            }
        });
        mPaymentsListView.setShouldShowDeleteButtons(false);
        mPaymentsListView.setOrder(getOrder());
        mPaymentsListView.setAdditionalPayments(getAdditionalPayments());
        mPaymentsListView.setItemFilterDelegate(new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment object) {
                return object.isTipAdjustable() && !object.isTipAdjusted;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The count comes from the adapter of the list view configured in onCreateView.
        OrderPaymentsListView.PaymentsAdapter adapter = (OrderPaymentsListView.PaymentsAdapter) mPaymentsListView.getAdapter();
        int count = adapter.getCount();
        if (count == 1 && mIsAutoSelectNeeded) {
            DBPayment payment = adapter.getItem(0);
            // The automatic click goes through the list view's own listener, the one installed in
            // onCreateView, so it reaches this fragment's listener the same way a tap does.
            OrderPaymentsListView.EventListener listener = mPaymentsListView.getListener();
            if (listener != null) {
                listener.onPaymentClick(payment, mPaymentsListView);
            }
        }
        // Cleared whatever the count, so even a later single-payment state is not auto-clicked.
        mIsAutoSelectNeeded = false;
        boolean isEmpty = count == 0;
        mPaymentsListView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        // Reported on every view creation while the filtered list is empty.
        if (isEmpty) {
            TipAdjustPaymentListFragment.EventListener listener = getListener();
            if (listener != null) {
                listener.onPaymentListEmpty(this);
            }
        }
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(DBOrder order) {
        this.mOrder = order;
    }
}
