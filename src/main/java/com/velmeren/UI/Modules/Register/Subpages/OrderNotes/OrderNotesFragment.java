/*
 * Edits an order's notes through a single text input. It copies the notes into the field and
 * writes them back when the container asks.
 */
package com.velmeren.UI.Modules.Register.Subpages.OrderNotes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;

public class OrderNotesFragment extends FormFragment {
    private DBOrder mOrder;
    private TextInputFormItem mNotesFormItem;

    public OrderNotesFragment() {

    }

    public DBOrder getOrder() {
        return mOrder;
    }

    /**
     * setOrder and onCreateView both call modelToForm because either can run first. The null
     * checks skip the copy until both the order and the field exist.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;

        modelToForm();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_notes, container, false);

        mNotesFormItem = (TextInputFormItem) rootView.findViewById(R.id.notes_form_item);

        modelToForm();

        return rootView;
    }

    private void modelToForm() {
        if (getOrder() != null && mNotesFormItem != null) {
            mNotesFormItem.setValue(getOrder().getOrderNotes());
        }
    }

    /**
     * Needs both an order and a created view; the container calls it only after validation passes.
     */
    public void formToModel() {
        getOrder().setOrderNotes(mNotesFormItem.getValue());
    }
}
