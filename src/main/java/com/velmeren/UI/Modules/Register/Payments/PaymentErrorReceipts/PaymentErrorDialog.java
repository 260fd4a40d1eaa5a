/*
 * Prints a payment error receipt: printPaymentError creates a popup carrying the error lines and
 * shows it. The popup's setup hook passes those lines to its own PaymentErrorFragment, which the
 * base popup gets back through getPrintableFragment. Because setup copies whatever mErrorDetails
 * holds at that moment, the details must be set before show.
 */
package com.velmeren.UI.Modules.Register.Payments.PaymentErrorReceipts;

import android.app.FragmentManager;
import android.view.View;

import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Components.PrintablePopupFragment;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.List;

public class PaymentErrorDialog extends PrintablePopupFragment {

    private List<String> mErrorDetails = null;
    private final PaymentErrorFragment mPaymentErrorFragment = new PaymentErrorFragment();

    public void setErrorDetails(List<String> errorDetails) {
        mErrorDetails = errorDetails;
    }

    public static void printPaymentError(List<String> errorDetails, FragmentManager fm) {
        LogManager.log("Printing payment error");
        // With no FragmentManager the popup cannot be shown, so a toast reports the failure and
        // nothing is printed.
        if (fm == null) {
            ICAlertDialog.toastError("Error: unable to send payment error to printer");
        } else {
            PaymentErrorDialog dialog = new PaymentErrorDialog();
            dialog.setErrorDetails(errorDetails);
            dialog.show(fm, "paymentErrorPrintReceipt");
        }
    }

    @Override
    protected PrintableFormFragment getPrintableFragment() {
        return mPaymentErrorFragment;
    }

    @Override
    protected void performAdditionalSetup(View parentView) {
        mPaymentErrorFragment.setErrorDetails(mErrorDetails);
    }
}
