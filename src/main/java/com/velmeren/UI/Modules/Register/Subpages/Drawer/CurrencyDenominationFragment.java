/*
 * Shows one count input for each cash denomination of the current company's currency and totals
 * count times value across them. It reports that total and a JSON breakdown to a listener.
 * rebuildForm loads the denominations and builds the inputs in the same order, so mDenominations
 * and mNumberInputFormItems are parallel lists matched by index. Each input change recomputes the
 * sum in onFormItemValueChanged. That sum goes through setTotalCash, which updates the total field
 * and then notifies the listener.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCurrencyDenomination;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FinancialFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrencyDenominationFragment extends FormFragment {

    // sorted list from dbcurrencydenomination table
    private List<DBCurrencyDenomination> mDenominations;
    private FinancialFormItem mDrawerTotalAmountItem;
    /**
     * Holds one input for each entry of mDenominations, at the same index. rebuildForm clears and
     * refills it.
     */
    private List<NumberInputFormItem> mNumberInputFormItems = new ArrayList<>();

    /**
     * Holds the last computed total. It stays null until setTotalCash first runs.
     */
    private Double mTotalCash;

    public Double getTotalCash() {
        return mTotalCash;
    }

    /**
     * Builds a JSON array string with one object per denomination, holding its id, name and value
     * and the count entered. The count is read as an int from the input at the same index. If an
     * object fails to build, the error is printed and that denomination is left out, so the array
     * can be shorter than the list.
     */
    public String getDenominationDetails() {

        JSONArray denominationDetailsJson = new JSONArray();

        for (DBCurrencyDenomination denomination : mDenominations) {
            try {
                JSONObject currencyDenominationJson = new JSONObject();
                NumberInputFormItem input = mNumberInputFormItems.get(mDenominations.indexOf(denomination));

                currencyDenominationJson.put("id", denomination.id);
                currencyDenominationJson.put("name", denomination.name);
                currencyDenominationJson.put("value", denomination.value);
                currencyDenominationJson.put("amount", input.getValue().intValue());
                denominationDetailsJson.put(currencyDenominationJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return denominationDetailsJson.toString();
    }

    /**
     * Stores the total, shows it in the drawer total field, then notifies the listener. The
     * listener therefore gets the value just stored along with freshly built denomination details.
     */
    public void setTotalCash(Double totalCash) {
        mTotalCash = totalCash;

        mDrawerTotalAmountItem.setValue(totalCash);

        notifyListenerTotalChanged();
    }

    public interface EventListener extends ICFragment.EventListener {
        void onDenominationFormDidUpdateTotalAmount(Double totalAmount, String denominationDetails);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public CurrencyDenominationFragment() { }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_currency_denomination, container, false);
        Form form = result.findViewById(R.id.form);
        mDrawerTotalAmountItem = result.findViewById(R.id.drawerTotalAmount);
        rebuildForm(form);

        return result;
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {
        // Changes from FinancialFormItem items, the kind used for the drawer total, are ignored,
        // so only the count inputs drive the sum.
        if (item instanceof FinancialFormItem) {
            return;
        }

        Double totalCash = 0.0;
        for (NumberInputFormItem input : mNumberInputFormItems) {
            // Zero counts add nothing and are skipped.
            if (input.getValue().intValue() == 0) {
                continue;
            }

            DBCurrencyDenomination denomination = mDenominations.get(mNumberInputFormItems.indexOf(input));
            // Each count times its denomination value goes through Money.roundToCents before it is
            // added. For example, 3 of 0.25 give 0.75, and adding 2 of 20.0 makes the total 40.75.
            totalCash += Money.roundToCents(input.getValue().doubleValue() * denomination.value);
        }

        setTotalCash(totalCash);
    }

    private void notifyListenerTotalChanged() {
        if (getListener() != null) {
            getListener().onDenominationFormDidUpdateTotalAmount(getTotalCash(), getDenominationDetails());
        }
    }

    /**
     * With no current company the method returns early and no inputs are added.
     */
    private void rebuildForm(Form form) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return;
        }

        // Loads only denominations of the company's currency, ordered by displayOrder with id
        // breaking ties, so the on-screen order is stable.
        mDenominations = new Select().
                from(DBCurrencyDenomination.class).
                where("currencyId == ?", company.currencyId).
                orderBy("displayOrder ASC, id").
                execute();

        LinearLayout.LayoutParams formItemLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.standard_form_item_height));

        // Emptied first so a repeated build does not leave stale inputs that would break the index
        // pairing with mDenominations.
        mNumberInputFormItems.clear();
        for (DBCurrencyDenomination denomination : mDenominations) {
            NumberInputFormItem inputFormItem = new NumberInputFormItem(getActivity(), null);
            inputFormItem.setId(View.generateViewId());
            // Each input is tagged with its denomination id and has a generated view id.
            inputFormItem.setTag(denomination.id);
            inputFormItem.setTitle(denomination.name);
            inputFormItem.setFragmentManager(getFragmentManager());

            form.addView(inputFormItem, formItemLayoutParams);
            mNumberInputFormItems.add(inputFormItem);
        }

        form.invalidateItems();
    }
}
