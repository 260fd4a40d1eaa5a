/*
 * Shows a small popup of three switches for one order line: send to kitchen, apply automatic
 * discounts and taxable, plus a link that asks for the product description. The constructor stores
 * the starting flags and then builds the view, sets the switches from those flags, hides or locks
 * some of them, and sizes the popup to its content. One shared form-item listener turns each
 * switch change into an `EventListener` callback. The discount and taxable switches are passed on
 * inverted, as "disable" flags. The listener is optional and is attached after construction
 * through `setEventListener`.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;

public class AttributesOptionsPopup extends PopupWindow {

    /**
     * Discount and tax callbacks get "disable" meanings, the inverse of what the switch shows. The
     * taxable callback also gets the switch itself, so the receiver can act on it.
     */
    public interface EventListener {
        void onSendToKitchenChange(boolean sendTo);
        void onDisableAutoDiscountsChange(boolean disable);
        void onTaxableStateChange(boolean disableTaxes, SwitchFormItem formItem);
        void onShowDescriptions();
    }

    private EventListener mEventListener;

    /**
     * Starting values only. They are read once while building the view and are not updated when a
     * switch is toggled.
     */
    private boolean mSendToKitchen;
    private boolean mDisableAutoDiscounts;
    private boolean mDisableTaxes;

    private final DBProductService mProductService;
    private Double mQuantity;
    private DBTaxCategory mTaxCategory;

    private SwitchFormItem mSendToKitchenItem;
    private SwitchFormItem mApplyAutoDiscountsItem;
    private SwitchFormItem mTaxableItem;

    /**
     * Gives callers the taxable switch so they can change its state after a callback.
     */
    public SwitchFormItem getTaxableItem() {
        return mTaxableItem;
    }

    public AttributesOptionsPopup(
            Context context,
            DBProductService productService,
            Double quantity,
            DBTaxCategory taxCategory,
            boolean sendToKitchen,
            boolean disableAutoDiscounts,
            boolean disableTaxes) {

        mProductService = productService;
        mQuantity = quantity;
        mTaxCategory = taxCategory;
        mSendToKitchen = sendToKitchen;
        mDisableAutoDiscounts = disableAutoDiscounts;
        mDisableTaxes = disableTaxes;

        instanceInitialize(context);
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    private void instanceInitialize(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View contentViewer = layoutInflater.inflate(R.layout.popup_order_item_options, null, false);
        setContentView(contentViewer);

        // The quantity is unboxed here, so it must not be null. A negative quantity such as -1
        // marks a refund line, which hides the discount and taxable switches below.
        boolean isRefundItem = mQuantity < 0;
        boolean isTaxCatSelected = mTaxCategory != null;
        mSendToKitchenItem = (SwitchFormItem) contentViewer.findViewById(R.id.send_to_kitchen_item);
        mApplyAutoDiscountsItem = (SwitchFormItem) contentViewer.findViewById(R.id.apply_auto_discounts_item);
        mTaxableItem = (SwitchFormItem) contentViewer.findViewById(R.id.taxable_item);
        final View descriptionTextView = contentViewer.findViewById(R.id.see_description_text_view);

        mSendToKitchenItem.setValue(mSendToKitchen);
        // The switch shows "apply" while the stored flag means "disable", so
        // `disableAutoDiscounts` = true shows the switch off.
        mApplyAutoDiscountsItem.setValue(!mDisableAutoDiscounts);
        // Taxable shows on only when a tax category exists and taxes are not disabled. With no
        // category it starts off and is made non-editable below.
        mTaxableItem.setValue(isTaxCatSelected && !mDisableTaxes);

        mSendToKitchenItem.setListener(mItemsEvenListener);
        mApplyAutoDiscountsItem.setListener(mItemsEvenListener);
        mTaxableItem.setListener(mItemsEvenListener);

        mApplyAutoDiscountsItem.setHidden(isRefundItem);
        mTaxableItem.setHidden(isRefundItem);
        mTaxableItem.setInEditableState(isTaxCatSelected);

        descriptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEventListener != null) {
                    mEventListener.onShowDescriptions();
                }
            }
        });

        // `TextUtils.isEmpty` treats both null and "" as empty, so the link only appears when the
        // product has a short description.
        descriptionTextView
                .setVisibility(TextUtils.isEmpty(mProductService.productShortDescription) ? View.GONE : View.VISIBLE);

        // Measuring with `UNSPECIFIED` lets the content take its natural size. That size is then
        // set as the popup's width and height.
        contentViewer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        setWidth(contentViewer.getMeasuredWidth());
        setHeight(contentViewer.getMeasuredHeight());
        // Focusable plus outside-touchable with a background drawable lets a tap outside close the
        // popup. Older platform versions need the background set for outside touches to dismiss
        // it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * One listener serves all three switches and tells them apart by identity. A null value counts
     * as false for sending to the kitchen and as "not disabled" for the other two. For example,
     * turning taxable off gives `isOn` = false, which calls `onTaxableStateChange(true, item)`.
     */
    private FormItem.EventListener mItemsEvenListener = new FormItem.EventListener() {
        @Override
        public void onFormItemValueChanged(FormItem item, Object value) {
            if (mSendToKitchenItem == item) {
                Boolean isOn = (Boolean)value;
                if (mEventListener != null) {
                    mEventListener.onSendToKitchenChange(isOn != null ? isOn : false);
                }
            }
            if (mApplyAutoDiscountsItem == item) {
                Boolean isOn = (Boolean)value;
                if (mEventListener != null) {
                    mEventListener.onDisableAutoDiscountsChange(isOn != null && !isOn);
                }
            }
            if (mTaxableItem == item) {
                Boolean isOn = (Boolean)value;
                if (mEventListener != null) {
                    mEventListener.onTaxableStateChange(isOn != null && !isOn, (SwitchFormItem)item);
                }
            }
        }
        // Start, end and visibility events are ignored; only value changes matter here.
        @Override
        public void onFormItemStartEditing(FormItem item) {

        }

        @Override
        public void onFormItemEndEditing(FormItem item) {

        }

        @Override
        public void onFormItemVisibilityChanged(FormItem item, boolean isVisible) {

        }
    };
}
