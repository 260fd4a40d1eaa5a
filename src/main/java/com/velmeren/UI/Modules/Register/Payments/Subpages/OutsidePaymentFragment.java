/*
 * Records a payment taken outside the app. The user picks a card type from the available outside
 * payment types, defaulting to Other, and tips are asked for on the same screen. processPayment
 * builds a payment for the full amount and stores the chosen card type id and the formatted amount
 * as JSON transaction data.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.view.View;

import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Forms.OptionFormItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OutsidePaymentFragment extends BaseProcessingPaymentFragment {
    private OptionFormItem mCardTypeItem;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_outside_payment;
    }

    @Override
    protected void performAdditionalSetup(View view) {
        mCardTypeItem = (OptionFormItem) view.findViewById(R.id.card_type_item);
        mCardTypeItem.setOptionsModels(DBPayment.OutsidePaymentType.getAllAvailable());
        mCardTypeItem.setValue(DBPayment.OutsidePaymentType.Other);
        promptForTipsOnCurrentScreen();
    }

    @Override
    public void processPayment() {
        double amount = getFullPaymentAmount();
        DBPayment payment = preparePayment(amount);

        Map<String, Object> transactionData = new HashMap<String, Object>();
        // Needs performAdditionalSetup to have run, since mCardTypeItem is assigned there. The
        // cast relies on the options being OutsidePaymentType values.
        transactionData.put("CardType", ((DBPayment.OutsidePaymentType) mCardTypeItem.getValue()).id);
        // The amount is stored as a formatted decimal string, not as a number.
        transactionData.put("Amount", Money.formatDecimal(amount));
        payment.externalTransactionData = new JSONObject(transactionData).toString();

        onPaymentPrepared(payment);
    }
}
