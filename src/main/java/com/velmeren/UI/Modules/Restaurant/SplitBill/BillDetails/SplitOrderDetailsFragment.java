/*
 * Order details fragment that can show either a whole order or one bill of a split order. When
 * bill info is set, the item adapter, the footer's taxes and payments, and the footer info come
 * from the bill's temporary order, and the total is the bill's charge total. The header is built
 * only when enabled. Each drawn row is checked or unchecked according to what the listener
 * reports.
 */
package com.velmeren.UI.Modules.Restaurant.SplitBill.BillDetails;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsFooter;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsFragment;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsHeader;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class SplitOrderDetailsFragment extends OrderDetailsFragment {
    private DBOrder.BillInfo mBillInfo;
    /**
     * False by default, so the embedded use in OrderBillFragment has no header;
     * SplitBillDetailsDialog turns it on.
     */
    private boolean mShowHeader = false;

    public void setShowHeader(boolean showHeader) {
        mShowHeader = showHeader;
    }

    public void setBillInfo(DBOrder.BillInfo billInfo) {
        mBillInfo = billInfo;
        invalidateView();
    }

    @Override
    protected OrderDetailsHeader createHeader(LayoutInflater inflater) {
        // Returning null means no header is created.
        return mShowHeader ? super.createHeader(inflater) : null;
    }

    @Override
    protected OrderDetailsFooter createFooter() {
        // Compact mode, which OrderBillFragment turns on, uses the compact footer layout.
        if (mVisibilitySettings.showInCompactMode) {
            return new SplitBillDetailsFooter(getActivity(), R.layout.view_order_detail_footer_compact);
        }

        return new SplitBillDetailsFooter(getActivity());
    }

    @Override
    protected DetailsOrderItemsAdapter createOrderItemsAdapter() {
        // With bill info, the adapter lists the bill's temporary order instead of the full order.
        DBOrder order = mBillInfo == null ? getOrder() : mBillInfo.billTempOrder;
        return new SplitBillItemsAdapter(this, order, getReceiptSettings());
    }

    @Override
    protected void invalidateView() {
        // Before the view exists there is nothing to update.
        if (getView() == null) {
            return;
        }

        ((SplitBillDetailsFooter) mFooterView).setBillInfo(mBillInfo);

        // Runs after the footer has the bill info, so the base redraw reads the bill's taxes and
        // payments.
        super.invalidateView();
    }

    @Override
    protected OrderDetailsFooter.OrderFooterInfo createFooterInfo() {
        if (mBillInfo == null) {
            return super.createFooterInfo();
        }

        // Built from the bill's temporary order, but the total is then replaced by the bill's
        // charge total.
        OrderDetailsFooter.OrderFooterInfo footerInfo = OrderDetailsFooter.OrderFooterInfo.create(mBillInfo.billTempOrder);
        footerInfo.total = mBillInfo.chargeTotal;
        return footerInfo;
    }

    // OrderDetailsFragment (Protected)

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_split_bill_details;
    }

    // EventListener

    public interface EventListener extends ICFragment.EventListener {
        boolean isItemSelected(DBOrderItem item);
    }

    @Override
    public SplitOrderDetailsFragment.EventListener getListener() {
        return (SplitOrderDetailsFragment.EventListener) super.getListener();
    }

    // DetailsOrderItemsAdapter

    private class SplitBillItemsAdapter extends DetailsOrderItemsAdapter {
        public SplitBillItemsAdapter(ICFragment fragment, DBOrder order, ReceiptSettings settings) {
            super(fragment, order, settings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Sets the checked state each time a row is drawn, so recycled rows match the current
            // selection. It is false when the item or listener is missing.
            View view = super.getView(position, convertView, parent);

            DBOrderItem orderItem = getItem(position);
            boolean itemSelected = orderItem != null
                    && getListener() != null
                    && getListener().isItemSelected(orderItem);

            mListView.setItemChecked(position, itemSelected);

            return view;
        }
    }
}
