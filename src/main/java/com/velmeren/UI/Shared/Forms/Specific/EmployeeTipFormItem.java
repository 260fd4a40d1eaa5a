/*
 * Money input row for one employee's tip, with a check box next to it. setEmployee copies the
 * employee's id into the view id and tag, and the full name into the title. The listener is kept
 * in a field so it can be reattached at initialization and after a silent setChecked.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialCheckBox;
import com.velmeren.UI.Shared.Forms.FinancialFormItem;

public class EmployeeTipFormItem extends FinancialFormItem {
    MaterialCheckBox checkBox;
    DBEmployee employee;
    MaterialCheckBox.OnCheckedChangeListener checkedChangeListener;

    public EmployeeTipFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        // Attaches whatever listener the field holds at initialization time.
        checkBox = (MaterialCheckBox) findViewById(R.id.check_box);
        checkBox.setOnCheckedChangeListener(checkedChangeListener);
    }

    public void setEmployee(DBEmployee employee){
        this.employee = employee;
        // A null employee is stored, but the id, tag and title keep their previous values.
        if(this.employee != null){
            setId(this.employee.id);
            setTag(this.employee.id);
            setTitle(this.employee.fullName);
        }
    }

    public DBEmployee getEmployee(){
        return employee;
    }

    /**
     * Detaches the listener while setting the state, so a change made from code does not fire the
     * callback, then reattaches it.
     */
    public void setChecked(boolean checked) {
        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(checked);
            checkBox.setOnCheckedChangeListener(checkedChangeListener);
        }
    }

    public void setCheckBoxVisible(boolean visible){
        // INVISIBLE hides the box but keeps its layout space, unlike GONE.
        checkBox.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public boolean isChecked() {
        return checkBox != null && checkBox.isChecked();
    }

    /**
     * Stored as well as attached, so setChecked can restore it after its silent update.
     */
    public void setOnCheckedChangedListener(MaterialCheckBox.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
        checkBox.setOnCheckedChangeListener(listener);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_employee_tip_input;
    }
}
