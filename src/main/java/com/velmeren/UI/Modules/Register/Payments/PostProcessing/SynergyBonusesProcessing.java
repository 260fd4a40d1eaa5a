/*
 * Post-payment step that awards loyalty points through a SynergyUpdateRewardsFragment, which
 * reports back through the payment page listener interface. onInit passes the order and registers
 * this object; when the fragment finishes a payment, its detailed description is appended to the
 * order notes and its external transaction data stored in the order's custom attributes, then the
 * callback is told. A skip button on the right ends the step without awarding points, and the
 * other listener events are ignored.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.SynergyUpdateRewardsFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class SynergyBonusesProcessing extends PostPaymentsProcessing implements PaymentMethodPageFragment.EventListener {

    public SynergyBonusesProcessing() {
        setTitle(LocalizationManager.getString(R.string.loyalty_points_for_purchase));
        setFragment(new SynergyUpdateRewardsFragment());
    }

    @Override
    public Button getRightButton(Context context) {
        // Skip runs onStop then onSuccess, so the host's callback fires as if the step completed;
        // if onStop throws, the error is toasted and no success is reported.
        Button button = new Button(context, null, R.attr.ic_theme_cancelbutton_style);
        button.setText(R.string.app_general_skip);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onStop();
                    onSuccess();
                } catch (Exception e) {
                    ICAlertDialog.toastError(e.getMessage());
                }
            }
        });

        return button;
    }

    @Override
    public void onInit() {
        SynergyUpdateRewardsFragment fragment = (SynergyUpdateRewardsFragment) getFragment();
        if (fragment == null) {
            return;
        }

        fragment.setOrder(getOrder());
        fragment.setListener(this);
    }

    @Override
    public void onPaymentMethodPageCompletedPayments() { }

    @Override
    public void onPaymentMethodPageFinishedPayment(DBPayment payment, boolean paymentAccepted) {
        DBOrder order = getOrder();
        if (order != null) {
            String currentNoteText = order.getOrderNotes();
            // Notes are joined with a newline only when existing text is present; e.g. notes "VIP"
            // become "VIP" plus a newline plus the description, empty notes become the description
            // alone.
            if (!TextUtils.isEmpty(currentNoteText)) {
                currentNoteText += "\n";
            } else {
                currentNoteText = "";
            }

            payment.paymentDescription = LocalizationManager.getString(R.string.loyalty_points_for_purchase);
            order.setOrderNotes(currentNoteText + payment.getDetailedDescription());
            order.getCustomAttributes().synergyInfo = payment.externalTransactionData;
        }

        // Reached even without an order, so a finished payment always ends the step.
        onSuccess();
    }

    @Override
    public void onTipsReceived(double amount) {

    }


    @Override
    public void onPaymentMethodPageCancelledPayment(DBPayment cancelledPayment) {

    }

    @Override
    public void onPaymentMethodPagePaymentError(String message) {

    }

    @Override
    public void onPaymentMethodPagePaymentRetry() {

    }
}
