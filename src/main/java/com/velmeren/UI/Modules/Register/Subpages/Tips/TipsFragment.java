/*
 * Builds a form of checkable per-employee tip rows and keeps it in step with the tips stored on an
 * order. Rows are rebuilt from employees of one role, chosen by the tip settings. modelToForm
 * fills the rows from the order's tips or, if there are none, pre-checks the sales people of its
 * items. formToModel writes one tip per checked row back into the order. Choosing a tip amount in
 * the TipsView, or checking or unchecking a row, splits the amount over the checked rows. A
 * broadcast that employee data changed rebuilds the rows and refills them.
 */
package com.velmeren.UI.Modules.Register.Subpages.Tips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.UI.Shared.Components.Tips.TipsView;
import com.velmeren.UI.Shared.Controls.MaterialCheckBox;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.Specific.EmployeeTipFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class TipsFragment extends FormFragment {
    private Form mForm;
    private TipsView mTipsView;
    private DBOrder mOrder;
    /**
     * These are the rows in form order, cleared and refilled by rebuildForm. A row's view id acts
     * as the employee id both ways: modelToForm finds rows by employee id, and formToModel stores
     * getId() as the tip's employeeId.
     */
    private final List<EmployeeTipFormItem> mNumberInputFormItems = new ArrayList<>();

    private final BroadcastReceiver mEmployeeDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows are rebuilt first because modelToForm only fills rows that already exist.
            rebuildForm(mForm);
            modelToForm();
        }
    };

    public DBOrder getOrder() {
        return mOrder;
    }

    /**
     * This may run before the view exists; modelToForm then returns early, and onViewCreated fills
     * the form later.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;
        modelToForm();
    }

    @Override
    protected void observeBroadcasts(boolean subscribe) {
        super.observeBroadcasts(subscribe);

        // The subscribe flag decides whether the receiver is registered or removed for the
        // employee data-change event.
        BroadcastManager.observeBroadcast(subscribe,
                SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
                mEmployeeDataDidChangeReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tips, container, false);

        mForm = (Form) view.findViewById(R.id.form);

        mTipsView = (TipsView) view.findViewById(R.id.tipsView);
        mTipsView.setListener(new TipsView.EventListener() {
            @Override
            public void onBackButtonClick() {

            }

            @Override
            public void onTipAmountSelected(double tipAmount) {
                distributeTips(tipAmount);
            }
        });
        mTipsView.setFragmentManager(getFragmentManager());

        rebuildForm(mForm);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Filling waits until here because getView() is still null while onCreateView runs.
        modelToForm();
    }

    /**
     * Every row is reset to 0 first, then the checked rows share the amount. With a zero tip or no
     * checked rows, all rows stay at 0. Example: 10.00 over three rows gives each row
     * roundToCents(3.333…), say 3.33. The sum is 9.99, so the last row gets 3.34.
     */
    private void distributeTips(double tipAmount) {
        List<EmployeeTipFormItem> formItems = new ArrayList<>();
        for (EmployeeTipFormItem item : mNumberInputFormItems) {
            if (item.isChecked()) {
                formItems.add(item);
            }
            item.invalidateValue(0.0);
        }

        int activeTipItems = formItems.size();

        if (tipAmount != 0 && activeTipItems != 0) {
            // Example: 0.02 over three rows is less than 0.03, so the first checked row gets all
            // 0.02 and the others stay at 0.
            if (tipAmount < 0.01 * activeTipItems) {
                // Less than a cent per employee, assign tip to the first employee
                formItems.get(0).invalidateValue(tipAmount);
                return;
            }
            double valueLeft = 0.0;

            for (EmployeeTipFormItem item : formItems) {
                double newValue = Money.roundToCents(tipAmount / activeTipItems);
                item.invalidateValue(newValue);

                valueLeft += newValue;
            }

            // The remainder can be negative. Example: 0.05 over three rows rounds to 0.02 each,
            // summing to 0.06. The last row then gets 0.02 - 0.01 = 0.01.
            if (valueLeft != tipAmount) {
                // allocate rounding remainder to last item
                EmployeeTipFormItem lastItem = formItems.get(formItems.size() - 1);
                lastItem.invalidateValue(lastItem.getValue() + (tipAmount - valueLeft));
            }
        }
    }

    private void rebuildForm(Form form) {
        if (mForm == null) {
            return;
        }

        // Rows are cleared before the company check, so with no current company the form ends up
        // empty.
        mForm.removeAllViews();

        mNumberInputFormItems.clear();

        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return;
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.standard_form_item_height));

        int roleMask;
        // When tips are calculated on product sales, register employees get rows; otherwise
        // service employees do.
        if (DBTipSettings.currentTipSettings().calculateTipOnProductSales) {
            roleMask = DBEmployee.EmployeeRole.RegisterEmployee.getBitMask();
        } else {
            roleMask = DBEmployee.EmployeeRole.ServiceEmployee.getBitMask();
        }

        List<DBEmployee> employees = DBEmployee.getEmployeesByRole(roleMask);
        for (DBEmployee employee : employees) {
            EmployeeTipFormItem formItem = new EmployeeTipFormItem(getActivity(), null);
            formItem.setEmployee(employee);
            formItem.setOnCheckedChangedListener(new MaterialCheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(MaterialCheckBox checkBox, boolean isChecked) {
                    // Checking or unchecking a row splits the view's current amount again,
                    // overwriting any values typed into the rows.
                    distributeTips(mTipsView.getTipAmount());
                }
            });
            formItem.setFragmentManager(getFragmentManager());
            formItem.setNumpadShowPlusMinus(true);

            // All rows share one layout params object with the standard form item height.
            form.addView(formItem, layoutParams);

            mNumberInputFormItems.add(formItem);
        }

        form.invalidateItems();
    }

    private void modelToForm() {
        DBOrder order = getOrder();

        if (order == null || getView() == null) {
            return;
        }

        // The payable total excludes the tip already on the order, so the existing tip is not
        // counted in the base.
        TipsInfo tipsInfo = new TipsInfo(order.getTipEligibleSubTotal(), order.getTotalToPay() - order.getTipAmount());
        mTipsView.setTipsInfo(tipsInfo);
        // A negative order total hides the tip picker here and the row checkboxes below.
        mTipsView.setVisibility(order.total < 0 ? View.GONE : View.VISIBLE);


        // Every row is cleared before the stored tips are applied, so values from an earlier order
        // do not carry over.
        for (EmployeeTipFormItem employeeTipFormItem : mNumberInputFormItems) {
            employeeTipFormItem.invalidateValue(0.0);
            employeeTipFormItem.setChecked(false);
            employeeTipFormItem.setCheckBoxVisible(order.total >= 0);
        }

        List<DBTip> tips = order.getTips();
        for (DBTip tip : tips) {
            if (tip.employeeId == null) {
                continue;
            }

            // A tip whose employee has no row, for example one with another role, fails the
            // instanceof test and is skipped.
            View formItem = getView().findViewById(tip.employeeId);
            if (formItem instanceof EmployeeTipFormItem) {
                EmployeeTipFormItem employeeTipFormItem = (EmployeeTipFormItem) formItem;
                employeeTipFormItem.invalidateValue(tip.amount);
                employeeTipFormItem.setChecked(true);
            }
        }

        // Stored tips take precedence; sales people are only pre-checked when the order has no
        // tips.
        if (!tips.isEmpty()) {
            return;
        }

        // If Tips is empty, checking sales persons for order items
        boolean serviceBusiness = DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.Service;

        for (DBOrderItem item : order.getItems()) {
            DBEmployee salesPerson = item.getSalesPerson();
            if (salesPerson == null || item.isRefund()) {
                continue;
            }

            // In a service business only service items count; otherwise every non-refund item with
            // a sales person checks that person's row.
            if (!serviceBusiness || item.isService) {
                View formItem = getView().findViewById(salesPerson.id);
                if (formItem instanceof EmployeeTipFormItem) {
                    EmployeeTipFormItem employeeTipFormItem = (EmployeeTipFormItem) formItem;
                    employeeTipFormItem.setChecked(true);
                }
            }
        }
    }

    /**
     * Unchecked rows produce no tip, and a checked row with no value gets a tip of 0.0. With
     * nothing checked, an empty list is still passed to setTips.
     */
    public void formToModel() {
        DBOrder order = getOrder();

        if (order == null) {
            return;
        }

        ArrayList<DBTip> tips = new ArrayList<>();

        for (EmployeeTipFormItem formItem : mNumberInputFormItems) {
            if (!formItem.isChecked()) {
                continue;
            }
            Double value = formItem.getValue();
            DBTip tip = new DBTip(order, value == null ? 0.0 : value);
            tip.employeeId = formItem.getId();

            tips.add(tip);
        }

        order.setTips(tips);
    }
}
