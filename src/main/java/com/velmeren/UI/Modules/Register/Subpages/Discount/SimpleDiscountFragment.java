/*
 * Screen for a single manual discount: a DiscountFormItem shows the discount, and an embedded
 * numpad sets its amount. Numpad input edits or creates the simple discount, writes it back as a
 * one-item list, and marks the discounts as changed. setDiscounts loads a list and clears that
 * flag, and the listener hears about both. getDiscounts attaches the typed reason to the simple
 * discount before returning the form's list. Getters return null before the view exists.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.Specific.DiscountFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleDiscountFragment extends ICFragment implements NumpadFragment.EventListener {

    public interface EventListener extends ICFragment.EventListener {
        void onDiscountsChanged(boolean isChanged);
    }

    private DiscountFormItem mDiscountFormItem;
    private TextInputFormItem mReasonTextInputFormItem;
    private NumpadFragment mNumpadFragment;
    /**
     * Set to true by numpad edits and reset to false by setDiscounts.
     */
    private boolean mIsDiscountsChanged = false;

    private List<DBDiscount> mDiscounts = new ArrayList<>();

    public String getDiscountReason() {
        if (getView() == null) {
            return null;
        }

        return mReasonTextInputFormItem.getEditText().getText().toString();
    }

    public boolean isDiscountsChanged() {
        return mIsDiscountsChanged;
    }

    /**
     * From setDiscounts (false, true) the listener gets false, and the || and && short-circuit
     * before mDiscountFormItem is read, which may still be null. From the numpad (true, false) it
     * gets true.
     */
    private void onDiscountsChanged(boolean changed, boolean fromSetDiscounts) {
        mIsDiscountsChanged = changed;
        if (getListener() != null) {
            getListener().onDiscountsChanged(mIsDiscountsChanged ||
                    (!fromSetDiscounts && mDiscountFormItem.isDiscountsChanged()));
        }
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public List<DBDiscount> getDiscounts() {
        if (getView() == null) {
            return null;
        }

        // The reason is written onto the simple discount itself, so it should be the same object
        // the form's list holds when returned below.
        DBDiscount discount = mDiscountFormItem.getSimpleDiscount();
        if (discount != null) {
            discount.setApplyingReason(getDiscountReason());
        }

        return mDiscountFormItem.getValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_simple_discount, container, false);

        mDiscountFormItem = (DiscountFormItem) rootView.findViewById(R.id.discountItem);
        mReasonTextInputFormItem = (TextInputFormItem) rootView.findViewById(R.id.reasonformitem);

        mDiscountFormItem.setShowSimpleDiscount(true);
        mDiscountFormItem.setFragmentManager(getChildFragmentManager());
        // The number field's own numpad is switched off because the embedded numpad below provides
        // the input.
        mDiscountFormItem.getNumberInputFormItem().setShouldShowNumpad(false);

        mNumpadFragment = new NumpadFragment(R.layout.fragment_numpad_simple_discount);
        mNumpadFragment.setShowEnterButton(false);
        mNumpadFragment.setShowPlusMinusButton(false);
        // The listener is set right after commit; commit runs later, so no numpad event arrives
        // before it.
        getChildFragmentManager().beginTransaction().replace(R.id.numpadContainer, mNumpadFragment).commit();
        mNumpadFragment.setListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment fragment, Number value) {
        if (getView() == null) {
            return;
        }

        // An existing simple discount is reused so that only its amount changes; a new DBDiscount
        // is made only when none exists.
        DBDiscount discount = mDiscountFormItem.getSimpleDiscount();
        if (discount == null) {
            discount = new DBDiscount();
        }

        discount.amount = value.doubleValue();

        // Replaces the form's whole list with this single discount.
        mDiscountFormItem.setValue(Collections.singletonList(discount));

        onDiscountsChanged(true, false);
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment fragment) {
        // do nothing
    }

    public void setDiscounts(List<DBDiscount> discounts) {
        // If called before the view exists, the list is only stored; onViewCreated applies it
        // through invalidateView.
        mDiscounts = discounts;
        invalidateView();

        onDiscountsChanged(false, true);
    }

    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        mDiscountFormItem.setValue(mDiscounts);
    }
}
