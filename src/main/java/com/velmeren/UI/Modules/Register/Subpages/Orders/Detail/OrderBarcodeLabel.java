/*
 * Shows an order's customer name, customer phone, order number and a barcode made from the order
 * id. The child views are looked up only when inflation finishes, so fillWithModel works only
 * after onFinishInflate has run. The settings from setReceiptSettings pick the barcode state and
 * the font size, and they are read on each fill.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.Detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Devices.ReceiptPrinting;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.R;

public class OrderBarcodeLabel extends LinearLayout {

    /**
     * Defaults until setReceiptSettings replaces them. Settings changed after fillWithModel take
     * effect only on the next fill.
     */
    private ReceiptSettings mSettings = new ReceiptSettings();
    private TextView mCustomerNameTextView;
    private TextView mCustomerPhoneTextView;
    private ImageView mBarcodeImageView;
    private TextView mOrderNumberTextView;

    public OrderBarcodeLabel(Context context) {
        super(context);
    }

    public OrderBarcodeLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderBarcodeLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setReceiptSettings(ReceiptSettings settings) {
        mSettings = settings;
    }

    /**
     * Until this runs, all four view fields are null and fillWithModel would throw on its first
     * setText.
     */
    private void setup() {
        mCustomerNameTextView = (TextView)findViewById(R.id.customerName);
        mCustomerPhoneTextView = (TextView)findViewById(R.id.customerPhone);
        mBarcodeImageView = (ImageView)findViewById(R.id.barcodeImageView);
        mOrderNumberTextView = (TextView) findViewById(R.id.orderNumber);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setup();
    }

    /**
     * A null model leaves the label unchanged. A missing customer leaves the name blank and hides
     * the phone row.
     */
    public void fillWithModel(DBOrder model) {
        if(model == null) {
            return;
        }

        DBCustomer customer = model.getCustomer();
        String customerName = "";
        String customerPhone = "";
        if(customer != null) {
            customerName = customer.getFullName(false);
            customerPhone = customer.getContactPhone(false);
        }

        String orderId = String.valueOf(model.getOrderId());

        mCustomerNameTextView.setText(customerName);
        mCustomerPhoneTextView.setText(customerPhone);
        // For example, order id 42 is shown as "* 42 *".
        mOrderNumberTextView.setText(String.format("* %s *", orderId));

        mCustomerPhoneTextView.setVisibility(TextUtils.isEmpty(customerPhone) ? GONE : VISIBLE);

        // If no bitmap is produced, the image view keeps whatever it showed before.
        Bitmap barcodeImage = ReceiptPrinting.createBarcodeBitmap(orderId, mSettings.getBarcodeState());
        if(barcodeImage != null) {
            mBarcodeImageView.setImageBitmap(barcodeImage);
        }

        int settingsFontSize = mSettings.getFontSize();
        // A setting of zero or less falls back to 23 dp, so 0 gives 23 and 18 gives 18. Only the
        // name and phone text are resized.
        float fontSize = settingsFontSize > 0 ? settingsFontSize : 23.0F;
        mCustomerNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        mCustomerPhoneTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        this.invalidate();
    }
}
