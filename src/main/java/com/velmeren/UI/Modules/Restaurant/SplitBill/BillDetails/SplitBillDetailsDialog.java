/*
 * Order details dialog that shows a single bill by building a SplitOrderDetailsFragment with its
 * header enabled.
 */
package com.velmeren.UI.Modules.Restaurant.SplitBill.BillDetails;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsFragment;

public class SplitBillDetailsDialog extends OrderDetailsDialog {

    /**
     * The cast holds only while mOrderDetailsFragment comes from createOrderDetailsFragment below.
     */
    public void setBillInfo(DBOrder.BillInfo billInfo) {
        ((SplitOrderDetailsFragment) mOrderDetailsFragment).setBillInfo(billInfo);
    }

    @Override
    protected OrderDetailsFragment createOrderDetailsFragment() {
        SplitOrderDetailsFragment splitOrderDetailsFragment = new SplitOrderDetailsFragment();
        splitOrderDetailsFragment.setShowHeader(true);

        return splitOrderDetailsFragment;
    }
}
