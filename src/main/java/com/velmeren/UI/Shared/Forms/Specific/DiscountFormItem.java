/*
 * Form row that holds a list of discounts and shows it in one of two modes. In simple mode it is
 * edited as a single discount through a decimal number input and a percent/amount toggle.
 * Otherwise it shows a summary text and opens a discount popup. The list-taking setValue methods
 * pass values through adjustDiscounts and adjustType, so in simple mode the stored list becomes
 * one discount and its amount type picks the toggle. Edits from the child inputs build a new
 * single discount and set mIsDiscountsChanged, and popup results come back through the
 * DiscountPopupFragment callbacks. setFragmentManager forwards to the number input, so it must be
 * called after instanceInitialize has found that view.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Discount.DiscountPopupFragment;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DiscountFormItem extends TitleValueFormItem<List<DBDiscount>>
    implements FormItem.EventListener, DiscountPopupFragment.EventListener {
    /**
     * Choices offered by the toggle; toString is overridden to return the localized title from the
     * string resource instead of the constant name.
     */
    public enum DiscountType {
        PERCENT(R.string.discount_percent),
        AMOUNT(R.string.discount_amount);

        private int mTitleStringRes;

        DiscountType(int titleStringRes) {
            mTitleStringRes = titleStringRes;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleStringRes);
        }
    }

    private String mDiscountPopupTitle;

    private View mAccessoryView;
    private NumberInputFormItem mNumberInputFormItem;
    private SegmentedControlFormItem mSegmentedControlFormItem;
    private TextView mDiscountTextView;
    private FragmentManager mFragmentManager;
    private DiscountType mType;
    private boolean mShowSimpleDiscount = false;

    /**
     * Set to true by any edit in the number input or toggle, and overwritten with the popup's
     * report in onDiscountsChanged, which is the only place it can go back to false.
     */
    private boolean mIsDiscountsChanged = false;

    public boolean isDiscountsChanged() {
        return mIsDiscountsChanged;
    }

    public DiscountFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowSimpleDiscount(boolean showSimpleDiscount) {
        mShowSimpleDiscount = showSimpleDiscount;
    }

    public NumberInputFormItem getNumberInputFormItem() {
        return mNumberInputFormItem;
    }

    public DBDiscount getSimpleDiscount() {
        return getSimpleDiscount(getValue());
    }

    /**
     * The simple discount is the first entry whose id is null or 0; a null list gives null without
     * searching.
     */
    private DBDiscount getSimpleDiscount(List<DBDiscount> discounts) {
        if (discounts == null) {
            return null;
        }

        return ListHelper.firstOrDefault(discounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBDiscount item) {
                return item.id == null || item.id == 0;
            }
        });
    }

    /**
     * Falls back to PERCENT on first use, so callers never get a null type.
     */
    private DiscountType getType() {
        if (mType == null) {
            mType = DiscountType.PERCENT;
        }

        return mType;
    }

    private void setType(DiscountType type) {
        mType = type;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
        mNumberInputFormItem.setFragmentManager(mFragmentManager);
    }

    /**
     * Outside simple mode the list passes through unchanged. In simple mode it is replaced by one
     * new discount. Example: [id 5, 10 percent; id null, amount 3.5] gives [3.5 Amount]. A list
     * with no id-less entry, or a null list, gives [0.0 Percentage].
     */
    private List<DBDiscount> adjustDiscounts(List<DBDiscount> discounts) {
        if (!mShowSimpleDiscount) {
            return discounts;
        }

        DiscountType discountType = DiscountType.PERCENT;
        DBDiscount simpleDiscount = getSimpleDiscount(discounts);
        DBDiscount adjustedDiscount;

        if (simpleDiscount == null) {
            adjustedDiscount = new DBDiscount(0.0d, DBDiscount.AmountType.Percentage);
        } else {
            if (simpleDiscount.getAmountType() == DBDiscount.AmountType.Amount) {
                discountType = DiscountType.AMOUNT;
            }
            adjustedDiscount = new DBDiscount(
                simpleDiscount.amount,
                discountType == DiscountType.AMOUNT ? DBDiscount.AmountType.Amount : DBDiscount.AmountType.Percentage
            );
        }

        return Collections.singletonList(adjustedDiscount);
    }

    /**
     * AMOUNT only when a simple discount exists and its amount type is Amount; a missing one, or
     * any other type, gives PERCENT.
     */
    private DiscountType adjustType(List<DBDiscount> discounts) {
        DBDiscount simpleDiscount = getSimpleDiscount(discounts);
        DiscountType discountType = DiscountType.PERCENT;
        if (simpleDiscount != null && simpleDiscount.getAmountType() == DBDiscount.AmountType.Amount) {
            discountType = DiscountType.AMOUNT;
        }

        return discountType;
    }

    @Override
    public void setValue(List<DBDiscount> value) {
        invalidateValueAndNotify(value);
    }

    /**
     * The list is adjusted first, so the type is derived from the list that is actually stored.
     * The type is set before super.setValue, so any redraw that follows reads the new type.
     */
    @Override
    protected void setValue(List<DBDiscount> value, boolean shouldInvalidate, boolean shouldNotify, boolean temporary) {
        value = adjustDiscounts(value);
        setType(adjustType(value));
        super.setValue(value, shouldInvalidate, shouldNotify, temporary);
    }

    public void setDiscountPopupTitle(String title) {
        mDiscountPopupTitle = title;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mAccessoryView = findViewById(R.id.accessoryView);
        mNumberInputFormItem = (NumberInputFormItem) findViewById(R.id.number_form_item);
        mSegmentedControlFormItem = (SegmentedControlFormItem) findViewById(R.id.segmented_control_form_item);
        mDiscountTextView = (TextView) findViewById(R.id.discount_text_view_form_item);

        // Options are added PERCENT then AMOUNT, and this item listens to both children so their
        // edits arrive in onFormItemValueChanged.
        mNumberInputFormItem.setNumpadStyle(NumpadFragment.Style.DECIMAL);

        List<Object> items = new ArrayList<>();
        items.add(DiscountType.PERCENT);
        items.add(DiscountType.AMOUNT);
        mSegmentedControlFormItem.setOptionsModels(items);

        mNumberInputFormItem.setListener(this);
        mSegmentedControlFormItem.setListener(this);
    }

    /**
     * Passes the current list to the popup and registers this item for its callbacks; needs
     * setFragmentManager to have been called.
     */
    public void showDiscountPopup(DBOrder order, DBOrderItem order_item) {
        LogManager.log("Item discount button pressed.");

        final List<DBDiscount> values = getValue();

        DiscountPopupFragment.show(mFragmentManager, values, order, order_item,
            mDiscountPopupTitle, DBOrderDiscount.AssignmentType.AssignedToItem, null, this);
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        // Child views are null until instanceInitialize assigns them, so redraws before then stop
        // here.
        if (mSegmentedControlFormItem == null) {
            return;
        }

        mSegmentedControlFormItem.setVisible(mShowSimpleDiscount);
        mNumberInputFormItem.setVisible(mShowSimpleDiscount);
        mDiscountTextView.setVisibility(mShowSimpleDiscount ? View.GONE : View.VISIBLE);
        mAccessoryView.setVisibility(View.VISIBLE);

        // In summary mode the toggle gets null instead of the current type.
        mSegmentedControlFormItem.invalidateValue(mShowSimpleDiscount ? getType() : null);

        List<DBDiscount> value = getValue();

        if (getType() == DiscountType.PERCENT || getType() == DiscountType.AMOUNT) {
            DBDiscount simpleDiscount = getSimpleDiscount();
            // The number input shows the simple discount's amount, or 0.0 when there is none.
            mNumberInputFormItem.invalidateValue(simpleDiscount == null ? 0.0d : simpleDiscount.amount);
        }

        String textFieldValue = LocalizationManager.getString(R.string.select_discount);

        // Null or empty shows the "select discount" text, exactly one shows that discount's
        // toString, and two or more show the "multiple" text.
        if (value != null && value.size() > 0) {
            textFieldValue = value.size() == 1 ? value.get(0).toString() : LocalizationManager.getString(R.string.multiple);
        }

        mDiscountTextView.setText(textFieldValue);

        mSegmentedControlFormItem.setInEditableState(isInEditableState());
        mNumberInputFormItem.setInEditableState(isInEditableState());

        invalidateValueTextView();
    }

    /**
     * Formats the number input's value by type: 12.5 shows as "12.5 %" for PERCENT, or through
     * Money.formatCurrency for AMOUNT.
     */
    private void invalidateValueTextView() {
        final String currencyValue = Money.formatCurrency(mNumberInputFormItem.getValue().doubleValue());
        final String percentValue = String.format("%s %%", mNumberInputFormItem.getValue());

        String value = getType() == DiscountType.PERCENT ? percentValue : currencyValue;

        mNumberInputFormItem.getValueTextView().setText(value);
    }

    @Override
    public void onFormItemStartEditing(FormItem formItem) {

    }

    @Override
    public void onFormItemVisibilityChanged(FormItem formItem, boolean visible) {

    }

    @Override
    public void onFormItemEndEditing(FormItem formItem) {

    }

    /**
     * Only the two child inputs are handled; other form items are ignored.
     */
    @Override
    public void onFormItemValueChanged(FormItem formItem, Object value) {

        if (formItem == mNumberInputFormItem) {

            DBDiscount.AmountType amountType =
                getType() == DiscountType.AMOUNT ? DBDiscount.AmountType.Amount : DBDiscount.AmountType.Percentage;

            // The new amount keeps the current type and goes through setValue, so it is adjusted
            // and listeners are notified.
            setValue(Collections.singletonList(new DBDiscount(((Number) value).doubleValue(), amountType)));

            mIsDiscountsChanged = true;

        } else if (formItem == mSegmentedControlFormItem) {

            // Changing the type keeps the number already entered. Example: 10 in the input,
            // toggled to AMOUNT, stores [10.0 Amount]. This path calls the superclass's
            // single-argument setValue directly.
            setType((DiscountType) value);

            DBDiscount.AmountType amountType =
                getType() == DiscountType.AMOUNT ? DBDiscount.AmountType.Amount : DBDiscount.AmountType.Percentage;

            super.setValue(Collections.singletonList(new DBDiscount(mNumberInputFormItem.getValue().doubleValue(), amountType)));

            mIsDiscountsChanged = true;
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_disount;
    }

    @Override
    public void onDiscountsSelected(List<DBDiscount> selectedDiscounts,
                                    Map<DBOrderItem, List<DBDiscount>> discountsPerItem) {
        // A popup selection replaces the whole value and is adjusted like any other setValue in
        // simple mode.
        setValue(selectedDiscounts);
    }

    @Override
    public void onDiscountsChanged(boolean discountsApplied) {
        mIsDiscountsChanged = discountsApplied;
    }
}
