/*
 * Form for one drawer entry with an amount, a free-text note and a cash in/out selector.
 * onCreateView looks up the three form items, attaches their validators and sets the selector's
 * options, so the getters, resetForm and setNoSale may only be called after the view exists. The
 * container reads the values through the getters and calls validateItemValues, inherited from
 * FormFragment, before saving.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.Entry;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBDrawerEntry;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FinancialFormItem;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonZeroValidator;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;

import java.util.Arrays;

public class DrawerEntryFragment extends FormFragment {
    /**
     * These three items stay null until onCreateView binds them from the layout.
     */
    private FinancialFormItem mAmountItem;
    private TextInputFormItem mNotesFormItem;
    private SegmentedControlFormItem mCashInOutItem;

    public String getNotes() {
        return mNotesFormItem.getValue();
    }

    public Double getAmount() {
        return mAmountItem.getValue();
    }

    public DBDrawerEntry.EntryOption getOption() {
        return (DBDrawerEntry.EntryOption) mCashInOutItem.getValue();
    }

    public void resetForm() {
        mNotesFormItem.setValue("");
        mAmountItem.setValue(0);
        // The selector's options follow EntryOption.values(), so tab 0 is the first declared
        // EntryOption.
        mCashInOutItem.getTabLayout().getTabAt(0).select();
    }

    public void setNoSale() {
        // Fills the notes with the localized no-sale text and zeroes the amount; the cash in/out
        // choice is left as it is.
        mNotesFormItem.setValue(getResources().getString(R.string.no_sale));
        mAmountItem.setValue(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drawer_entry, container, false);

        mAmountItem = (FinancialFormItem) rootView.findViewById(R.id.amount_form_item);
        mNotesFormItem = (TextInputFormItem) rootView.findViewById(R.id.notes_form_item);
        mCashInOutItem = (SegmentedControlFormItem) rootView.findViewById(R.id.segmented_control_item);

        mAmountItem.setFragmentManager(getFragmentManager());
        // The amount is entered as a non-negative number; whether it counts as money in or out
        // comes only from the selector.
        mAmountItem.addValidator(new NumberValidator(0.0, Double.MAX_VALUE));

        // The options appear in the declaration order of EntryOption.
        mCashInOutItem.setOptionsModels(Arrays.asList(DBDrawerEntry.EntryOption.values()));

        mCashInOutItem.setValue(DBDrawerEntry.EntryOption.CashIn);

        // Together with the range check above, a zero amount fails validation, so Done needs a
        // nonzero amount and a non-empty note.
        mAmountItem.addValidator(new NonZeroValidator());
        mNotesFormItem.addValidator(new NonEmptyObjectValidator());

        return rootView;
    }

}
