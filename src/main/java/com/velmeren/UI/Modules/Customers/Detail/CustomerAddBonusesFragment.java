/*
 * Lets the user enter an amount: each value typed on a financial numpad in the numpad container is
 * copied into the price form item, and pressing enter reports that item's current value to the
 * listener. The form item is bound in onCreateView, so getAmount returns zero until the view has
 * been created.
 */
package com.velmeren.UI.Modules.Customers.Detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Numpad.FinancialNumpadFragment;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.Specific.PriceFormItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class CustomerAddBonusesFragment extends FormFragment implements NumpadFragment.EventListener {
    private PriceFormItem mAmountItem;

    public Double getAmount() {
        return mAmountItem != null ? mAmountItem.getValue() : Double.valueOf(0d);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_add_bonuses, container, false);
        mAmountItem = (PriceFormItem) view.findViewById(R.id.bonuses_amount);

        mAmountItem.setFragmentManager(getFragmentManager());

        NumpadFragment numpadFragment = new FinancialNumpadFragment();
        numpadFragment.setListener(this);
        // replace rather than add, so creating the view again leaves one numpad in the container
        // instead of stacking a second.
        getChildFragmentManager().beginTransaction().replace(R.id.numpadContainer, numpadFragment).commit();

        return view;
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment fragment, Number value) {
        mAmountItem.setValue(value);
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment fragment) {
        // The listener is stored by the base form as a general event listener, so it is cast here;
        // a listener of another type would throw ClassCastException.
        if (getListener() != null) {
            ((EventListener)getListener()).onAmountSelected(mAmountItem.getValue());
        }
    }

    public interface EventListener extends ICFragment.EventListener {
        void onAmountSelected(Double amount);
    }
}
