/*
 * Shows one bill of a split order: a title with the order number and the bill number, action
 * buttons, and an embedded SplitOrderDetailsFragment that lists the bill's items. setOrder and
 * setBillInfo store data here and in the child fragment, then call invalidateView, which does
 * nothing until onCreateView has inflated the layout. Button clicks and item taps go to the
 * parent's EventListener. In manual split mode, a tap asks that listener to toggle the item. The
 * child fragment asks back through isItemSelected when it draws checked rows.
 */
package com.velmeren.UI.Modules.Restaurant.SplitBill.BillDetails;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

public class OrderBillFragment extends ICFragment implements View.OnClickListener, SplitOrderDetailsFragment.EventListener {
    /**
     * Created up front so the setters can configure the child before this fragment has a view.
     */
    private SplitOrderDetailsFragment mOrderDetailsFragment = new SplitOrderDetailsFragment();

    private DBOrder mOrder;
    private DBOrder.BillInfo mBillInfo;
    private boolean mInManualSplitMode;
    private boolean mShowDropButton;

    public void setOrder(DBOrder order) {
        mOrder = order;
        mOrderDetailsFragment.setOrder(order);
        invalidateView();
    }

    public DBOrder.BillInfo getBillInfo() {
        return mBillInfo;
    }

    public void setInManualSplitMode(boolean inManualSplitMode) {
        mInManualSplitMode = inManualSplitMode;

        // Manual split mode uses the selectable row layout. The child's settings are replaced by a
        // new object that sets only the row layout.
        int rowLayoutId = inManualSplitMode ? R.layout.item_of_order_compact_selectable : R.layout.item_of_order_compact;

        OrderDetailsFragment.VisibilitySettings visibilitySettings = new OrderDetailsFragment.VisibilitySettings();
        visibilitySettings.itemResId = rowLayoutId;

        mOrderDetailsFragment.setVisibilitySettings(visibilitySettings);
    }

    /**
     * Stored only; the button's visibility changes on the next invalidateView.
     */
    public void setShowDropButton(boolean showDropButton) {
        mShowDropButton = showDropButton;
    }

    public List<DBOrderItem> getItems() {
        // Without bill info the whole order's items are used; otherwise only the items assigned to
        // this bill.
        return mBillInfo == null ? mOrder.getItems() : mBillInfo.orderItems;
    }

    public void setBillInfo(DBOrder.BillInfo billInfo) {
        mBillInfo = billInfo;
        mOrderDetailsFragment.setBillInfo(mBillInfo);
        invalidateView();
    }

    /**
     * Null when no bill info is set. Otherwise it is the zero-based index of the bill.
     */
    public Integer getBillNumber() {
        return mBillInfo == null ? null : mBillInfo.billNumber;
    }

    // Private members

    private View mView;
    private TextView mTitleTextView;
    private View mDropItemsButton;
    private View mDeleteButton;
    private View mPrintBillButton;
    private View mPayBillButton;
    private View mBottomLayout;

    private View mEmptyItemsMessageLayout;

    // ICFragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_order_bill, container, false);

        mTitleTextView = (TextView) mView.findViewById(R.id.title_text_view);
        mDropItemsButton = mView.findViewById(R.id.drop_items);
        mDeleteButton = mView.findViewById(R.id.delete_button);
        mPrintBillButton = mView.findViewById(R.id.print_bill_button);
        mPayBillButton = mView.findViewById(R.id.pay_bill_button);
        mBottomLayout = mView.findViewById(R.id.bottom_layout);

        mEmptyItemsMessageLayout = mView.findViewById(R.id.empty_items_message_layout);

        mDropItemsButton.setOnClickListener(this);
        mDeleteButton.setOnClickListener(this);
        mPrintBillButton.setOnClickListener(this);
        mPayBillButton.setOnClickListener(this);

        OrderDetailsFragment.VisibilitySettings visibilitySettings = new OrderDetailsFragment.VisibilitySettings();
        visibilitySettings.showInCompactMode = true;
        mOrderDetailsFragment.setVisibilitySettings(visibilitySettings);
        mOrderDetailsFragment.setListener(this);
        // Puts the child fragment into the container. The child is not recreated, so settings
        // applied to it earlier are kept.
        getChildFragmentManager().beginTransaction().replace(R.id.order_bill_details_container, mOrderDetailsFragment).commit();

        // Draws any order or bill data that was set before the view existed.
        invalidateView();

        return mView;
    }

    public void invalidateView() {
        // Setters may run before onCreateView; they only store state, and the data is drawn once
        // the view exists.
        if (mView == null) {
            return;
        }

        Integer billNumber = getBillNumber();

        DBCompany company = DBCompany.currentCompany();
        String orderNumber = null;
        // Everything below needs both an order and a current company. Otherwise only the title is
        // cleared and the other views keep their last state.
        if (mOrder != null && company != null) {
            // Quick service restaurants show the order reference. When it is empty, or for other
            // business types, the server id is used, and mobileId when there is no id yet.
            if (company.getBusinessType() == DBCompany.BusinessType.QuickServiceRestaurant) {
                orderNumber = mOrder.getOrderReference();
            }
            if (TextUtils.isEmpty(orderNumber)) {
                if (mOrder.id != null) {
                    orderNumber = String.valueOf(mOrder.id);
                } else {
                    orderNumber = String.valueOf(mOrder.mobileId);
                }
            }

            // The bill index is zero-based. For example, billNumber 1 on order 42 gives "Order #42
            // - 2", and no bill gives "Order #42 " with a trailing space.
            String billNumberStr = billNumber == null ? "" : String.format("- %d", billNumber + 1);
            mTitleTextView.setText(String.format("Order #%s %s", orderNumber, billNumberStr));

            // The delete button shows only in manual split mode, and never for the first bill
            // (index 0).
            boolean showDeleteButton = mInManualSplitMode && billNumber != null && billNumber != 0;
            mDeleteButton.setVisibility(showDeleteButton ? View.VISIBLE : View.GONE);

            mDropItemsButton.setVisibility(mShowDropButton ? View.VISIBLE : View.GONE);

            boolean billIsEmpty = getItems().isEmpty();
            mEmptyItemsMessageLayout.setVisibility(billIsEmpty ? View.VISIBLE : View.GONE);

            // With no bill info, isBillFullyPaid returns true, so the pay button is hidden.
            mPayBillButton.setVisibility(isBillFullyPaid() ? View.GONE : View.VISIBLE);
            mBottomLayout.setVisibility(mOrder.isSplit ? View.VISIBLE : View.GONE);

            // A new listener is installed on every redraw. It reads mInManualSplitMode when
            // tapped, so a mode change applies without waiting for a redraw.
            mOrderDetailsFragment.setItemSelectListener(new OrderDetailsFragment.OrderItemSelectListener() {
                @Override
                public boolean onOrderItemSelected(DBOrderItem orderItem) {
                    if (!mInManualSplitMode) {
                        // Returning false outside manual mode leaves the tapped row unselected.
                        return false;
                    }

                    EventListener listener = getListener();
                    if (listener == null) {
                        return false;
                    }

                    // Toggles first and then reports the listener's resulting state, so the row
                    // shows the state after the tap.
                    listener.onItemSelected(orderItem);
                    return listener.isItemSelected(orderItem);
                }
            });
            
            mOrderDetailsFragment.invalidateView();
            
        } else {
            mTitleTextView.setText(null);
        }
    }

    /**
     * Sums the payments with the Money helpers and compares the sum with the bill's charge total.
     * For example, a charge total of 30.00 with payments of 10.00 and 20.00 leaves 0.00, which
     * counts as paid. No bill info also counts as paid.
     */
    private boolean isBillFullyPaid() {
        if (mBillInfo == null) {
            return true;
        }

        double prepaidAmount = 0.0;
        for (DBPayment payment : mBillInfo.payments) {
            prepaidAmount = Money.add(payment.paymentAmount, prepaidAmount);
        }

        return Money.subtract(mBillInfo.chargeTotal, prepaidAmount) <= 0.0;
    }

    // OnClickListener

    @Override
    public void onClick(View view) {
        // Without a listener, every click is ignored.
        EventListener listener = getListener();
        if (listener == null) {
            return;
        }

        if (view == mDropItemsButton) {
            listener.onDropItemsToBill(getBillNumber());
        }

        if (view == mDeleteButton) {
            listener.onDeleteBill(getBillNumber());
        }

        if (view == mPrintBillButton) {
            listener.onPrintBill(mBillInfo);
        }

        if (view == mPayBillButton) {
            listener.onPayBill(mBillInfo);
        }
    }

    // SplitOrderDetailsFragment.EventListener

    @Override
    public boolean isItemSelected(DBOrderItem item) {
        EventListener listener = getListener();
        return listener != null && listener.isItemSelected(item);
    }

    // Interfaces

    public interface EventListener extends ICFragment.EventListener {
        void onItemSelected(DBOrderItem item);
        boolean isItemSelected(DBOrderItem item);
        void onDropItemsToBill(int billNumber);
        void onDeleteBill(int billNumber);
        void onPrintBill(DBOrder.BillInfo billInfo);
        void onPayBill(DBOrder.BillInfo billInfo);
    }

    /**
     * The cast throws ClassCastException if the registered listener does not implement this
     * interface.
     */
    @Override
    public OrderBillFragment.EventListener getListener() {
        return (OrderBillFragment.EventListener) super.getListener();
    }
}
