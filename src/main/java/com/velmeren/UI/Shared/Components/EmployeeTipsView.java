/*
 * A tip view variant for employees that supplies its own layout and its own label text. The total
 * label shows the localized eligible-subtotal text followed by the tippable total formatted as
 * currency. The detail label shows fixed instructions.
 */
package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Tips.TipsView;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class EmployeeTipsView extends TipsView {
    public EmployeeTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void invalidateView() {
        // Both labels come from the base view and may be null, in which case nothing is updated.
        if(mTotalTextView == null || mDetailedTotalTextView == null)
            return;

        String subtotalText = LocalizationManager.getString(R.string.tips_employee_tips_eligible_subtotal);
        mTotalTextView.setText(String.format("%s %s", subtotalText, Money.formatCurrency(getTippableTotal())));

        String instructionsText = LocalizationManager.getString(R.string.tips_employee_tips_instructions);
        mDetailedTotalTextView.setText(instructionsText);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_tips_employees;
    }
}
