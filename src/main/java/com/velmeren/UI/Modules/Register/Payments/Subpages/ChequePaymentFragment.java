/*
 * Takes a cheque payment for the full payment amount. It requires a non-blank cheque number, while
 * the driver licence number is optional. Both values are stored as JSON in the payment's
 * externalTransactionData before the payment is handed on.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChequePaymentFragment extends BaseProcessingPaymentFragment {

    //region Fields
    private EditText mCheckNumberEditText;
    private EditText mLicenceNumberEditText;
    //endregion

    //region Overrides
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cheque_payment;
    }

    @Override
    protected void performAdditionalSetup(View contentView) {
        mCheckNumberEditText = (EditText) contentView.findViewById(R.id.check_number);
        mLicenceNumberEditText = (EditText) contentView.findViewById(R.id.driver_licence_number);

        // Tips are asked for on this same screen rather than in a separate step.
        promptForTipsOnCurrentScreen();
    }

    @Override
    public boolean validate() {
        String checkNumber = mCheckNumberEditText.getText().toString().trim();
        // Because the value is trimmed first, a number made only of spaces fails validation. The
        // licence field is not checked at all.
        return !TextUtils.isEmpty(checkNumber);
    }

    @Override
    protected void showFailedValidationState() {
        mCheckNumberEditText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
    }

    @Override
    public void processPayment() {
        String checkNumber = mCheckNumberEditText.getText().toString().trim();
        String licenseNumber = mLicenceNumberEditText.getText().toString().trim();

        DBPayment payment = preparePayment(getFullPaymentAmount());

        Map<String, String> additionalData = new HashMap<>();
        // For example, cheque 1024 with a blank licence is stored as JSON holding checkNumber
        // "1024" and driverLicenseNumber "".
        additionalData.put("checkNumber", checkNumber);
        additionalData.put("driverLicenseNumber", licenseNumber);
        JSONObject additionalJson = new JSONObject(additionalData);
        payment.externalTransactionData = additionalJson.toString();

        onPaymentPrepared(payment);
    }

    @Override
    public KeyInputReadyFrameLayout getKeyInputHandler() {
        return null;
    }
    //endregion
}
