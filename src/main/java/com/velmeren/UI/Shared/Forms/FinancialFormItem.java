/*
 * A number entry row for money. Values are rounded to cents when read and when written, displayed
 * through Money.formatCurrency, entered on the money-style numpad, and limited by a validator to
 * plus or minus 999999.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velmeren.Helpers.Money;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;

public class FinancialFormItem extends NumberInputFormItem {
    private static final double MAX_MONEY_TO_ENTER = 999999;
    public FinancialFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        addValidator(new NumberValidator(-MAX_MONEY_TO_ENTER, MAX_MONEY_TO_ENTER));
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();
        TextView valueTextView =  getValueTextView();
        if(valueTextView != null) {
            String valueText;
            // Layout-editor preview shows fixed sample text instead of calling the Money helper.
            if (isInEditMode()) {
                valueText = "0.00$";
            } else {
                valueText = Money.formatCurrency(getValue());
            }
            getValueTextView().setText(valueText);
        }
    }

    @Override
    public NumpadFragment.Style getNumpadStyle() {
        return NumpadFragment.Style.MONEY;
    }

    @Override
    public Double getValue() {
        // Rounding on read as well as on write means callers always get a value at cent precision.
        return Money.roundToCents(super.getValue());
    }

    @Override
    public void setValue(Number value) {
        super.setValue(Money.roundToCents(value));
    }
}
