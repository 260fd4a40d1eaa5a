/*
 * Edits an order's installment plan through a single option picker. invalidateView builds the
 * options from the current company's allowed installment counts and the order total, and
 * preselects the order's split number. formToModel writes the chosen count back to the order. The
 * order can arrive before the view exists. In that case setOrder's form update returns early, and
 * onViewCreated builds and fills the form once the picker is available.
 */
package com.velmeren.UI.Modules.Register.Subpages.Installments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.KeyValueHolder;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;

public class InstallmentsFragment extends FormFragment {

    private DBOrder mOrder;
    private OptionFormItem mPaymentPlan;

    /**
     * Holds the options last built by invalidateView. modelToForm searches this list, so it only
     * finds a match after options have been built.
     */
    private ArrayList<KeyValueHolder<Integer,String>> mInstallmentOptions = new ArrayList<>();

    /**
     * Set true between onResume and onPause. The setter only stores this flag.
     */
    private boolean mObservingBroadcasts = false;

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
        modelToForm();
    }

    public void setObservingBroadcasts(boolean observingBroadcasts) {
        if(mObservingBroadcasts == observingBroadcasts) {
            return;
        }
        mObservingBroadcasts = observingBroadcasts;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_installments, container, false);

        mPaymentPlan = (OptionFormItem)view.findViewById(R.id.paymentPlan);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
        modelToForm();
    }

    @Override
    public void onResume() {
        super.onResume();

        setObservingBroadcasts(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        setObservingBroadcasts(false);
    }

    public void invalidateView() {
        View view = this.getView();
        if(view == null) {
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        DBOrder order = getOrder();
        // It needs a view, a current company and an order; if any is missing, the picker is left
        // untouched.
        if(company == null || order == null) {
            return;
        }

        // The picker's options are emptied before rebuilding, so a company without installments
        // ends up with no choices.
        mPaymentPlan.setOptionsModels(new ArrayList<KeyValueHolder<Integer,String>>());
        mInstallmentOptions.clear();

        if(company.isInstallmentsAllowed && !TextUtils.isEmpty(company.numberOfInstallments)) {
            Double total = order.total;
            // Counts are read from a comma-separated setting and parsed as they stand. An entry
            // with spaces or non-digits makes parseInt throw NumberFormatException.
            String[] options = company.numberOfInstallments.split(",");
            for (String value : options) {
                Integer intValue = Integer.parseInt(value);
                // The per-payment amount is the order total divided by the count, passed through
                // Money.roundToCents. For example, a total of 90 with the setting "3,6" gives
                // options for 3 payments of 30 and 6 payments of 15.
                Double plan = Money.roundToCents(total / intValue.doubleValue());
                String optionText = String.format(LocalizationManager.getString(R.string.installments_option_format),
                        intValue.toString(), Money.formatCurrency(plan));
                mInstallmentOptions.add(new KeyValueHolder<Integer, String>(intValue, optionText));
            }

            mPaymentPlan.setOptionsModels(mInstallmentOptions);
        }

        // Only a split number above 1 selects an option, by matching its count. A null or 1 clears
        // the picker. If no option has that count, setValue is not called.
        if(order.getPaymentSplitNumber() != null && order.getPaymentSplitNumber() > 1) {
            KeyValueHolder<Integer,String> selection = ListHelper.firstOrDefault(mInstallmentOptions, new ListHelper.ItemDelegate<KeyValueHolder<Integer,String>, Boolean>() {
                @Override
                public Boolean getItem(KeyValueHolder<Integer, String> item) {
                    return item.getKey().equals(order.getPaymentSplitNumber());
                }
            });
            if(selection != null) {
                mPaymentPlan.setValue(selection);
            }
        } else {
            mPaymentPlan.setValue(null);
        }
    }

    /**
     * Applies the same selection rule as invalidateView but reuses the existing options. It
     * returns early when setOrder runs before onCreateView has found the picker.
     */
    private void modelToForm() {
        DBOrder order = getOrder();
        if (order == null || mPaymentPlan == null) {
            return;
        }

        if(order.getPaymentSplitNumber() != null && order.getPaymentSplitNumber() > 1) {
            KeyValueHolder<Integer,String> selection = ListHelper.firstOrDefault(mInstallmentOptions, new ListHelper.ItemDelegate<KeyValueHolder<Integer,String>, Boolean>() {
                @Override
                public Boolean getItem(KeyValueHolder<Integer, String> item) {
                    return item.getKey().equals(order.getPaymentSplitNumber());
                }
            });
            if(selection != null) {
                mPaymentPlan.setValue(selection);
            }
        } else {
            mPaymentPlan.setValue(null);
        }
    }

    public void formToModel() {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }
        // A cleared picker stores null in the order, which the selection logic treats the same as
        // a single payment.
        KeyValueHolder<Integer,String> selection = (KeyValueHolder<Integer,String>)mPaymentPlan.getValue();
        order.setPaymentSplitNumber(selection == null ? null : selection.getKey());
    }
}
