/*
 * Renders one order item as a kitchen label for printing. It shows the order date, order type,
 * register name, item position, kitchen name, item details with kitchen notes, customer first name
 * and an order tag, all sized by the receipt settings' font size. The child views are looked up
 * once in onFinishInflate, so the label must be inflated from a layout that contains those ids.
 * fillWithModel reads the print index, offset and item count from settings set beforehand.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.Detail;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;

public class OrderDetailsLabel extends LinearLayout {
    private TextView mOrderDateTextView;
    private TextView mOrderTypeTextView;
    private TextView mRegisterNameTextView;
    private TextView mItemIndexTextView;
    private TextView mItemNameTextView;
    private TextView mItemDetailsTextView;
    private TextView mCustomerNameTextView;
    private TextView mTableNumberTextView;
    private View mSeparator;
    /**
     * Default settings are used until setReceiptSettings replaces them; the caller may swap in a
     * shared instance.
     */
    private ReceiptSettings mSettings = new ReceiptSettings();

    public OrderDetailsLabel(Context context) {
        super(context);
    }

    public OrderDetailsLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderDetailsLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setReceiptSettings(ReceiptSettings receiptSettings) {
        mSettings = receiptSettings;
    }

    /**
     * Each id is expected in the inflated layout, because fillWithModel writes to every one of
     * these views.
     */
    private void setup() {
        mOrderDateTextView = (TextView) findViewById(R.id.orderDate);
        mOrderTypeTextView = (TextView) findViewById(R.id.orderType);
        mRegisterNameTextView = (TextView) findViewById(R.id.registerName);
        mItemIndexTextView = (TextView) findViewById(R.id.itemIndex);
        mItemNameTextView = (TextView) findViewById(R.id.itemName);
        mItemDetailsTextView = (TextView) findViewById(R.id.itemInfo);
        mTableNumberTextView = (TextView) findViewById(R.id.orderTag);
        mCustomerNameTextView = (TextView) findViewById(R.id.customerName);
        mSeparator = findViewById(R.id.separator);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setup();
    }

    public void fillWithModel(DBOrderItem item, DBOrder order) {
        // With a missing item or order, the label keeps whatever it showed before.
        if (item == null || order == null) {
            return;
        }

        int itemsCount = mSettings.getPrintableItemsCount();
        int itemsCountOffset = mSettings.getPrintIndexOffset();
        // A positive offset means part of the numbering lies before this run's labels, so the
        // total is marked with an asterisk.
        String splitItemsCountSuffix = itemsCountOffset > 0 ? "*" : "";

        DBOrderType orderType = order.getOrderType();
        DBCustomer customer = order.getCustomer();

        String customerName = customer != null ? customer.firstName : "";
        // The shown index is one-based and shifted by the offset. For example, print index 0,
        // offset 2 and count 3 give "(3 of 5*)", while offset 0 gives "(1 of 3)".
        String itemIndex = String.format("(%s of %s%s)", mSettings.getPrintIndex() + itemsCountOffset + 1, itemsCount + itemsCountOffset, splitItemsCountSuffix);
        String kitchenName = item.getKitchenName();
        String orderDate = order.getFormattedOrderDate(false);
        String registerName = ICDevice.getUserDefinedName();
        String orderNote = order.getFormattedNotes(order.getKitchenNotes());
        String itemDescription = item.getOrderItemDescriptionForReceiptSettings(mSettings);
        // The kitchen notes follow the item description after a blank line. Newlines become <br/>
        // because Html.fromHtml does not keep plain line breaks.
        String itemInfo = TextUtils.isEmpty(orderNote) ? itemDescription : itemDescription + "\n\n" + orderNote;
        itemInfo = itemInfo.replace("\n", "<br/>");
        String orderTag = order.getOrderReference();

        // When the order has no reference, the tag falls back to the first three characters of the
        // mobile id's string form.
        if (TextUtils.isEmpty(orderTag)) {
            orderTag = order.mobileId.toString().substring(0, 3);
        }

        mOrderDateTextView.setText(orderDate);
        mOrderTypeTextView.setText(orderType != null ? orderType.toString() : "");
        mRegisterNameTextView.setText(registerName);
        mItemIndexTextView.setText(itemIndex);
        mItemNameTextView.setText(kitchenName);
        mItemDetailsTextView.setText(Html.fromHtml(itemInfo));
        mCustomerNameTextView.setText(customerName);
        mTableNumberTextView.setText(String.format("#%s", orderTag));

        // The separator is set to 2 dp converted to pixels; for example, a density of 2 gives a
        // height of 4 pixels.
        float scaleFactor = ICDevice.getScreenDensity();
        float fontSize = 23.0f;
        // A font size of 0 or less in the settings keeps the default of 23. The item details are
        // always drawn 2 units smaller, so 21 by default.
        if (mSettings.getFontSize() > 0) {
            fontSize = mSettings.getFontSize();
        }

        mOrderDateTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        mOrderTypeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        mRegisterNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        mItemIndexTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        mItemNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        mItemDetailsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize - 2);
        mCustomerNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        mTableNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        mSeparator.getLayoutParams().height = (int) (scaleFactor * 2);

        // Requests a redraw so the new text and sizes show in the next drawing of the label.
        this.invalidate();
    }
}
