/*
 * A fragment that finds the Form with id form in its view, becomes that form's listener, and on
 * activity creation focuses the first visible item unless shouldSetFocusOnForm returns false.
 * validateItemValues hides the keyboard and clears focus before handing over to the Form. The two
 * listener callbacks are empty hooks for subclasses.
 */
package com.velmeren.UI.Shared.Forms;

import android.os.Bundle;
import android.view.View;

import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class FormFragment extends ICFragment implements Form.EventListener {
    private Form mForm;

    public Form getForm() {
        return mForm;
    }

    public void setForm(Form form) {
        mForm = form;
        if (mForm != null) {
            mForm.setListener(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getForm() == null) {
            setForm((Form) view.findViewById(R.id.form));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Looks the form up again in case onViewCreated did not find or set one.
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        if (view == null) {
            return;
        }
        Form form = getForm();
        if (form == null) {
            form = (Form)view.findViewById(R.id.form);
            setForm(form);
        }
        if (form != null && shouldSetFocusOnForm()) {
            form.setFocus(getActivity());
        }
    }

    public boolean validateItemValues() {
        return validateItemValues(true);
    }

    public boolean validateItemValues(boolean focusInvalidField) {
        // With no view the result is false and nothing is validated.
        if (focusInvalidField) {
            hideKeyboard();
        }

        View view = getView();
        if (view == null) {
            return false;
        }
        if (focusInvalidField) {
            view.clearFocus();
        }

        return getForm().validateItemValues(focusInvalidField);
    }

    @Override
    public void onFormItemValueChanged(FormItem source, Object value) {

    }

    @Override
    public void onFormItemStartEditing(FormItem source) {

    }

    /**
     * Subclasses return false to keep the form from taking focus on start.
     */
    protected boolean shouldSetFocusOnForm() {
        return true;
    }
}
