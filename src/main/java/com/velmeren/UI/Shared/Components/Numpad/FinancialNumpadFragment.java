/*
 * Numpad preset for money entry with two fractional digits, a visible enter key and no plus-minus
 * key.
 */
package com.velmeren.UI.Shared.Components.Numpad;

import android.view.View;

import com.velmeren.R;

public class FinancialNumpadFragment extends NumpadFragment {
    public FinancialNumpadFragment() {
        this(R.layout.fragment_numpad_big_enter);
        setFractionalPartLength(2);
        setShowEnterButton(true);
        setShowPlusMinusButton(false);
    }

    public FinancialNumpadFragment(int numpadLayoutResId) {
        super(numpadLayoutResId);
    }

    /**
     * Show or hide plus-minus button
     * @param show - visibility
     */
    @Override
    public void setShowPlusMinusButton(boolean show) {
        // Uses GONE, unlike the base class's INVISIBLE, so the hidden key frees its layout space.
        setPlusMinusButtonVisibility(show ? View.VISIBLE : View.GONE);
    }
}
