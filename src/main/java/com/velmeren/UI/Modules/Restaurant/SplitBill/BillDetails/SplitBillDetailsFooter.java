/*
 * Order footer for split bills. When bill info is set, taxes and payments are read from the bill's
 * temporary order instead of the full order, and the total is titled as a split total. Without
 * bill info it defers to the base footer, which receives the order unchanged.
 */
package com.velmeren.UI.Modules.Restaurant.SplitBill.BillDetails;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderTax;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsFooter;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.List;

public class SplitBillDetailsFooter extends OrderDetailsFooter {
    private DBOrder.BillInfo mBillInfo;

    public SplitBillDetailsFooter(Context context) {
        super(context);
    }

    public SplitBillDetailsFooter(Context context, int layoutResId) {
        super(context, layoutResId);
    }

    public SplitBillDetailsFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplitBillDetailsFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * SplitOrderDetailsFragment calls this before redrawing, so the overrides below see the
     * current bill.
     */
    public void setBillInfo(DBOrder.BillInfo billInfo) {
        mBillInfo = billInfo;
    }

    @Override
    protected List<DBOrderTax> getTaxes(DBOrder order) {
        return super.getTaxes(mBillInfo != null ? mBillInfo.billTempOrder : order);
    }

    @Override
    protected List<DBPayment> getVisiblePaymentsForOrder(DBOrder order) {
        return super.getVisiblePaymentsForOrder(mBillInfo != null ? mBillInfo.billTempOrder : order);
    }

    @Override
    protected void showTotalInfo(OrderFooterInfo footerInfo) {
        boolean isSplitBill = mBillInfo != null;
        // The title is set before the base call, so the base fills in the amounts under the chosen
        // label.
        int totalTextResId = isSplitBill ? R.string.receipt_split_total : R.string.receipt_total;
        mTotalItem.setTitle(LocalizationManager.getString(totalTextResId));

        super.showTotalInfo(footerInfo);
    }
}
